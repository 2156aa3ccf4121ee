/*
 * Checks what the wallet tab lists and how its organizer grouping behaves. One login gives a plain
 * list of season cards, events, products and vouchers; the other gives a selector of two
 * organizers, where picking one shows only that organizer's part. show() hosts WalletGroupFragment
 * or WalletFragment alone, so a test can recreate the host and check that the chosen organizer
 * survives. Other tests load a data file in which two vouchers share an id, to check that their
 * codes are merged, or break the token, to check that a failed load ends on the empty message.
 */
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dk.oblarel.venue.R;
import dk.oblarel.venue.VenueApiStandIn;
import dk.oblarel.venue.handlers.VenueRestHandler;
import dk.oblarel.venue.models.venueapi.CustomerProducts;
import dk.oblarel.venue.models.venueapi.Voucher;
import dk.oblarel.venue.mvp.views.activities.MainActivity;
import dk.oblarel.venue.mvp.views.fragments.tabs.wallet.walletgroup.WalletGroupFragment;
import dk.oblarel.venue.mvp.views.fragments.tabs.wallet.walletgroup.WalletGroupSelectorPresenter;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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
        // The count is built from the data: 1 season card row, 2 events, one row per product and 1
        // voucher. With three products, for example, that is 1 + 2 + 3 + 1 = 7 rows.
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
        // The list view is replaced when the organizer's wallet opens, so it is looked up again on
        // each poll and may be null in between.
        waitFor(() -> walletTab.findViewById(R.id.fragment_list_recyclerview) != null
                && findText(walletTab.findViewById(R.id.fragment_list_recyclerview), "Oblarel Handball - HK North") != null);
        // FC Oblarel's event must be gone once the other organizer is chosen.
        assertNull(findText(walletTab, "FC Oblarel - FC Harbour"));
        // its event, its product and the voucher; FC Oblarel's season cards stay out though the
        // organizer has none
        assertEquals(1 + 1 + 1, ((RecyclerView) walletTab.findViewById(R.id.fragment_list_recyclerview)).getAdapter().getItemCount());
    }

    /**
     * Hosts a fragment alone in a bare FragmentActivity; commitNow adds it at once, so its view
     * exists on return. The controller is returned so a test can recreate the host.
     */
    private static ActivityController<FragmentActivity> show(Fragment tab) {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        return controller;
    }

    /** Taps the organizer in the wallet group's selector and waits for the row that organizer's wallet shows. */
    private static void openOrganizer(View walletGroup, String organizer, String row) {
        // Both the organizer text and the resulting row appear only after loading, hence the two
        // polls.
        waitFor(() -> findText(walletGroup, organizer) != null);
        ((View) findText(walletGroup, organizer).getParent()).performClick();
        waitFor(() -> findText(walletGroup, row) != null);
    }

    @Test
    public void aRecreatedWalletGroupKeepsTheOrganizersWallet() {
        logIn(context, "1", "fan@oblarel.test", "goal2026");
        ActivityController<FragmentActivity> controller = show(WalletGroupFragment.newInstance());
        openOrganizer(controller.get().findViewById(android.R.id.content), "Oblarel Handball", "Oblarel Handball - HK North");

        // Recreation rebuilds the group fragment from saved state; the chosen organizer's wallet
        // must come back with it.
        controller.recreate();
        Fragment group = controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        waitFor(() -> findText(group.requireView(), "Oblarel Handball - HK North") != null);
        // The organizer's wallet sits on the child back stack as one entry; popping it returns to
        // the selector, where another organizer can still be opened.
        assertEquals(1, group.getChildFragmentManager().getBackStackEntryCount());
        group.getChildFragmentManager().popBackStackImmediate();
        openOrganizer(group.requireView(), "FC Oblarel", "FC Oblarel - FC Harbour");
    }

    @Test
    public void vouchersOfOneIdEachShowAllTheirCodes() throws Exception {
        File data = File.createTempFile("vouchers", ".json");
        // The file extends data.json and overrides the customer with id 1: no events, no products,
        // and two vouchers both with id 31 and one code each, A and B.
        Files.writeString(data.toPath(), "{\"extends\":\"data.json\",\"customers\":[{\"id\":1,\"events\":[],\"products\":[],"
                + "\"vouchers\":[{\"id\":31,\"name\":\"Fan shop\",\"codeIds\":[\"A\"]},{\"id\":31,\"name\":\"Fan shop\",\"codeIds\":[\"B\"]}]}]}");
        // The process serving this file is destroyed in finally, so it does not outlive the test
        // even when an assertion fails.
        Process standIn = VenueApiStandIn.startWithData(context, data.getPath());
        try {
            logIn(context, "2", "fan@oblarel.test", "goal2026");
            List<Voucher> grouped = new ArrayList<>();
            // loadData hands the organizers and the wallet to this Kotlin callback, which must
            // return Unit.
            new WalletGroupSelectorPresenter(context).loadData((organizers, wallet) -> {
                grouped.addAll(wallet.getVouchers());
                return kotlin.Unit.INSTANCE;
            });
            // Both voucher entries remain, and each must now carry both codes in order.
            waitFor(() -> grouped.size() == 2);
            assertEquals(List.of("A", "B"), grouped.get(0).getCodeIds());
            assertEquals(List.of("A", "B"), grouped.get(1).getCodeIds());

            View walletTab = show(WalletFragment.newInstance(null)).get().findViewById(android.R.id.content);
            waitFor(() -> !((SwipeRefreshLayout) walletTab.findViewById(R.id.fragment_list_swiperefreshlayout)).isRefreshing());
            // The row shows the merged codes joined by a comma and a space; a text reading just B
            // would mean the codes were shown separately.
            assertNotNull(findText(walletTab, "A, B"));
            assertNull(findText(walletTab, "B"));
        } finally {
            standIn.destroy();
        }
    }

    @Test
    public void aRefusedLoadEndsTheRefreshWithAnEmptyWallet() {
        logIn(context, "2", "fan@oblarel.test", "goal2026");
        // An invalid authorization token makes the wallet request fail, which is the path under
        // test.
        VenueRestHandler.getInstance(context).setmAuthorizationToken("not-a-token");
        View walletTab = show(WalletFragment.newInstance(null)).get().findViewById(android.R.id.content);

        // The refresh must stop even though the load failed, and the empty-wallet message takes
        // the list's place.
        waitFor(() -> !((SwipeRefreshLayout) walletTab.findViewById(R.id.fragment_list_swiperefreshlayout)).isRefreshing());
        TextView empty = walletTab.findViewById(R.id.fragment_list_no_elements_textview);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(context.getString(R.string.label_no_wallet_elements), empty.getText().toString());
    }
}
