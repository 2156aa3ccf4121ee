/*
 * Exercises the tabs of the main screen for a logged-in customer, reaching each one by index
 * through tab(main, n), so the tests follow the selected club's tab order. Tabs 0 and 4 show their
 * loaded text. Choosing DRINKS in tab 3 lists only that category's sellables. The web view in tab
 * 5 loads the configured URL and hands a file picked through the chooser back to the page. A
 * sellable category list that loads empty still stops the refresh spinner.
 */
package dk.oblarel.venue.mvp.views.fragments.tabs;

import static dk.oblarel.venue.mvp.VenueStandIn.findText;
import static dk.oblarel.venue.mvp.VenueStandIn.logIn;
import static dk.oblarel.venue.mvp.VenueStandIn.rowOf;
import static dk.oblarel.venue.mvp.VenueStandIn.tab;
import static dk.oblarel.venue.mvp.VenueStandIn.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dk.oblarel.venue.R;

import dk.oblarel.venue.mvp.views.activities.MainActivity;
import dk.oblarel.venue.mvp.views.fragments.tabs.sellablecategories.SellableCategoriesFragment;
import dk.oblarel.venue.services.configuration.ClubConfigurationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void homeVouchersAndACategorysSellables() {
        logIn(context, "1", "fan@oblarel.test", "goal2026");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> findText(tab(main, 0), "Next match") != null);
        waitFor(() -> findText(tab(main, 4), "Free coffee") != null);

        View shop = tab(main, 3);
        waitFor(() -> findText(shop, "DRINKS") != null);
        // The click goes to the row holding the DRINKS label, which opens that category in the
        // same tab.
        rowOf(findText(shop, "DRINKS")).performClick();
        waitFor(() -> findText(shop, "Soda") != null);
        assertNotNull(findText(shop, "Beer"));
        // Hot dog must not be listed once DRINKS is open, so the list holds only that category's
        // items.
        assertNull(findText(shop, "Hot dog"));
    }

    @Test
    public void webViewShowsItsPageAndHandsAPickedFileToThePage() {
        logIn(context, "1", "fan@oblarel.test", "goal2026");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = (WebView) tab(main, 5);
        // The expected URL is read from the selected club's configuration at tab index 5, the same
        // index the view was taken from.
        assertEquals(ClubConfigurationService.getSelectedClub(context).getTabs().get(5).getUrl(), shadowOf(webView).getLastLoadedUrl());

        AtomicReference<Uri[]> chosen = new AtomicReference<>();
        // onShowFileChooser is called as the page would call it; chosen::set receives whatever
        // Uris the web view would be handed.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, chosen::set, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        });
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        // The chooser must be started for a result; receiveResult below then finds that request
        // through the same intent.
        assertEquals(10000, chooser.requestCode);
        Uri picture = Uri.parse("content://pictures/1");
        // RESULT_OK with the picture set as data must reach the callback as an array holding
        // exactly that one Uri.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picture));
        assertArrayEquals(new Uri[]{picture}, chosen.get());
    }

    @Test
    public void anEmptyCategoryListEndsTheRefresh() {
        logIn(context, "1", "fan@oblarel.test", "goal2026");
        // A bare FragmentActivity hosts only this fragment, with no other tabs around it.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SellableCategoriesFragment categories = SellableCategoriesFragment.newInstance();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, categories).commitNow();

        // reload starts a refresh; delivering an empty list straight after checks that the spinner
        // stops even when there is nothing to show.
        categories.reload();
        categories.onSellableCategoriesLoaded(Collections.emptyList());
        assertFalse(((SwipeRefreshLayout) categories.requireView().findViewById(R.id.fragment_list_swiperefreshlayout)).isRefreshing());
    }
}
