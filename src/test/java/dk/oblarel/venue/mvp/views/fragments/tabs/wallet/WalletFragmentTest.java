package dk.oblarel.venue.mvp.views.fragments.tabs.wallet;

import static dk.oblarel.venue.mvp.VenueStandIn.findText;
import static dk.oblarel.venue.mvp.VenueStandIn.logIn;
import static dk.oblarel.venue.mvp.VenueStandIn.tab;
import static dk.oblarel.venue.mvp.VenueStandIn.waitFor;
import static dk.oblarel.venue.mvp.VenueStandIn.wallet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dk.oblarel.venue.R;
import dk.oblarel.venue.handlers.VenueRestHandler;
import dk.oblarel.venue.models.venueapi.CustomerProducts;
import dk.oblarel.venue.mvp.views.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WalletFragmentTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void listsSeasonCardsEventsProductsAndVouchers() {
        logIn(context, "2", "fan@oblarel.test", "goal2026");
        CustomerProducts held = wallet(context);
        View walletTab = tab(Robolectric.buildActivity(MainActivity.class).setup().get(), 1);
        waitFor(() -> !((SwipeRefreshLayout) walletTab.findViewById(R.id.fragment_list_swiperefreshlayout)).isRefreshing());

        // One row of lendable season cards, the two ticketed events, each product, the voucher.
        RecyclerView rows = walletTab.findViewById(R.id.fragment_list_recyclerview);
        assertEquals(1 + 2 + held.getProducts().size() + 1, rows.getAdapter().getItemCount());
        assertNotNull(findText(rows, "FC Oblarel - FC Harbour"));
        assertEquals(View.VISIBLE, walletTab.findViewById(R.id.topBarLayout).getVisibility());
    }

    @Test
    public void groupedByOrganizerShowsThatOrganizersPart() {
        logIn(context, "1", "fan@oblarel.test", "goal2026");
        View walletTab = tab(Robolectric.buildActivity(MainActivity.class).setup().get(), 1);
        RecyclerView organizers = walletTab.findViewById(R.id.fragment_wallet_group_selector_recyclerview);
        waitFor(() -> findText(organizers, "Oblarel Handball") != null);
        assertEquals(2, organizers.getAdapter().getItemCount());

        ((View) findText(organizers, "Oblarel Handball").getParent()).performClick();
        waitFor(() -> walletTab.findViewById(R.id.fragment_list_recyclerview) != null
                && findText(walletTab.findViewById(R.id.fragment_list_recyclerview), "Oblarel Handball - HK North") != null);
        assertNull(findText(walletTab, "FC Oblarel - FC Harbour"));
        // its event, its product and the voucher; FC Oblarel's season cards stay out though the
        // organizer has none
        assertEquals(1 + 1 + 1, ((RecyclerView) walletTab.findViewById(R.id.fragment_list_recyclerview)).getAdapter().getItemCount());
    }

    @Test
    public void aRefusedLoadEndsTheRefreshWithAnEmptyWallet() {
        logIn(context, "2", "fan@oblarel.test", "goal2026");
        VenueRestHandler.getInstance(context).setmAuthorizationToken("not-a-token");
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, WalletFragment.newInstance(null)).commitNow();
        View walletTab = activity.findViewById(android.R.id.content);

        waitFor(() -> !((SwipeRefreshLayout) walletTab.findViewById(R.id.fragment_list_swiperefreshlayout)).isRefreshing());
        TextView empty = walletTab.findViewById(R.id.fragment_list_no_elements_textview);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(context.getString(R.string.label_no_wallet_elements), empty.getText().toString());
    }
}
