/*
 * Covers the wallet screen from the Privatra UI SDK. A payment link that the web view tab
 * intercepts starts MyPrivatraActivity, which sets the SDK's url scheme from the link's code and
 * hosts the SDK fragment in its container. Recreating that activity keeps the fragment's child
 * fragments. UiSdk.freshDevice resets SDK state at the start of each test, and
 * ShadowLooper.idleMainLooper runs posted work before anything is checked.
 */
package dk.oblarel.venue.mvp.views.activities;

import static dk.oblarel.venue.mvp.VenueStandIn.logIn;
import static dk.oblarel.venue.mvp.VenueStandIn.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import at.privatra.sdk.ui.UiSdk;
import at.privatra.sdk.ui.business.settings.SettingsRepository;
import at.privatra.sdk.ui.features.privatra.BCUiPrivatraFragment;
import dk.oblarel.venue.R;

/** A Privatra link in the web view tab opens the Privatra wallet with the link's request code. */
@RunWith(RobolectricTestRunner.class)
public class MyPrivatraActivityTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void aPrivatraLinkInTheWebViewTabOpensTheWalletWithItsRequestCode() throws Exception {
        UiSdk.freshDevice();
        logIn(context, "1", "fan@oblarel.test", "goal2026");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Index 5 is the web view tab, the last of the six tabs in the main pager.
        WebView webView = (WebView) tab(main, 5);
        // The code is quoted and the parameters are joined by HTML-escaped ampersands; the scheme
        // expected below keeps only the code, without quotes.
        Uri link = Uri.parse("oblarelvenue://pay?code=\"ABC\"&amp;x-cancel=c&amp;x-success=s&amp;x-error=e");
        // The client must return true, taking the link over instead of letting the web view load
        // it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request(link)));

        Intent wallet = shadowOf(main).getNextStartedActivity();
        assertEquals(MyPrivatraActivity.class.getName(), wallet.getComponent().getClassName());
        // The wallet activity is built from the intent the main screen started, so its setup sees
        // the link's extras.
        MyPrivatraActivity activity = Robolectric.buildActivity(MyPrivatraActivity.class, wallet).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("oblarelvenue://payment-request?code=ABC", UiSdk.get(SettingsRepository.class).getConfig().getUrlScheme());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.activity_my_privatra_container) instanceof BCUiPrivatraFragment);
    }

    @Test
    public void aRecreatedActivityKeepsTheWalletScreenWithWhatItHolds() throws Exception {
        UiSdk.freshDevice();
        // Built from newInstance with a host, a scheme and a null last argument; no login happens
        // in this test.
        ActivityController<MyPrivatraActivity> controller = Robolectric.buildActivity(MyPrivatraActivity.class,
                MyPrivatraActivity.newInstance(context, "127.0.0.1:18443", "oblarelvenue", null)).setup();
        ShadowLooper.idleMainLooper();
        Fragment wallet = controller.get().getSupportFragmentManager().findFragmentById(R.id.activity_my_privatra_container);
        // A bare fragment under the tag "in progress" marks state inside the wallet fragment;
        // commitNow attaches it before the recreate.
        wallet.getChildFragmentManager().beginTransaction().add(new Fragment(), "in progress").commitNow();

        controller.recreate();
        ShadowLooper.idleMainLooper();
        wallet = controller.get().getSupportFragmentManager().findFragmentById(R.id.activity_my_privatra_container);
        // The fragment now in the container must still hold the tagged child after the activity is
        // rebuilt.
        assertNotNull(wallet.getChildFragmentManager().findFragmentByTag("in progress"));
    }

    /**
     * Minimal main-frame GET request with a gesture and no headers; only getUrl carries test data.
     */
    private static WebResourceRequest request(Uri url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return url; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
