/*
 * Checks the main screen once logIn has put a session in place for a club. The tests cover the
 * pager's tab fragments and order, and that showing the tickets tab records the cached products'
 * event ids as seen. They check that the presenter notifies its view once per push message load
 * and keeps answers that arrive with no view. They also check that a FRAGMENT_WALLET "refresh"
 * extra selects the wallet tab and reloads it, including after recreation. Asynchronous work is
 * observed by polling storage, handlers or views with waitFor.
 */
package dk.oblarel.venue.mvp.views.activities;

import static dk.oblarel.venue.mvp.VenueStandIn.findText;
import static dk.oblarel.venue.mvp.VenueStandIn.logIn;
import static dk.oblarel.venue.mvp.VenueStandIn.tab;
import static dk.oblarel.venue.mvp.VenueStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dk.oblarel.venue.R;
import dk.oblarel.venue.handlers.MessagesHandler;
import dk.oblarel.venue.handlers.StorageHandler;
import dk.oblarel.venue.models.datamodels.SeenEvents;
import dk.oblarel.venue.models.venueapi.CustomerProducts;
import dk.oblarel.venue.mvp.contracts.MainActivityContract;
import dk.oblarel.venue.mvp.presenters.MainActivityPresenter;
import dk.oblarel.venue.mvp.views.adapters.FlowPagerAdapter;
import dk.oblarel.venue.mvp.views.fragments.tabs.main.MainFragment;
import dk.oblarel.venue.mvp.views.fragments.tabs.sellablecategories.SellableCategoriesContainerFragment;
import dk.oblarel.venue.mvp.views.fragments.tabs.ticket.TicketFragment;
import dk.oblarel.venue.mvp.views.fragments.tabs.voucher.VoucherFragment;
import dk.oblarel.venue.mvp.views.fragments.tabs.wallet.walletgroup.WalletGroupFragment;
import dk.oblarel.venue.mvp.views.fragments.tabs.webview.WebViewFragment;
import dk.oblarel.venue.widget.VenueViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Application context passed to logIn and to the storage and messages singletons.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void showsOneTabPerConfiguredTabAndMarksTicketsSeen() {
        logIn(context, "1", "fan@oblarel.test", "goal2026");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        VenueViewPager pager = activity.findViewById(R.id.pager);
        FlowPagerAdapter<?> adapter = (FlowPagerAdapter<?>) pager.getAdapter();
        List<Class<?>> tabs = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            tabs.add(adapter.getItem(i).getClass());
        }
        // Six tabs in this exact order; the tickets tab sits at index 2 and the wallet tab at
        // index 1.
        assertEquals(Arrays.asList(MainFragment.class, WalletGroupFragment.class, TicketFragment.class,
                SellableCategoriesContainerFragment.class, VoucherFragment.class, WebViewFragment.class), tabs);
        assertNotNull(findText(activity.findViewById(R.id.tabs), "Tickets"));

        // The wallet tab caches the customer's products; showing the tickets tab marks every event seen.
        StorageHandler storage = StorageHandler.getInstance(context);
        waitFor(() -> storage.readFile(CustomerProducts.class, "Cache", "CustomerProducts") != null);
        // With smoothScroll false, index 2 is selected at once, so the seen ids 11, 12 and 13 are
        // read back without waiting.
        pager.setCurrentItem(2, false);
        assertEquals(Arrays.asList(11, 12, 13), storage.readFile(SeenEvents.class, "Cache", "SeenEvents").getSeenIds());
    }

    @Test
    public void loadsEachPushMessageOnce() {
        logIn(context, "1", "fan@oblarel.test", "goal2026");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AtomicInteger loads = new AtomicInteger();
        // A dynamic proxy serves as the view and counts only newMessagesReceived calls, returning
        // null for every other method. The presenter built on it is separate from the activity's
        // own.
        MainActivityContract.RequiredViewOps view = (MainActivityContract.RequiredViewOps) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{MainActivityContract.RequiredViewOps.class},
                (proxy, method, args) -> method.getName().equals("newMessagesReceived") ? loads.incrementAndGet() : null);
        MainActivityPresenter presenter = new MainActivityPresenter(activity, view);

        presenter.loadPushMessages();
        // Each loadPushMessages call must notify the view exactly once, so the count goes from 1
        // to 2 across the two calls.
        waitFor(() -> loads.get() == 1);
        // This second load runs with messages already stored; the size check below shows it adds
        // no copies.
        presenter.loadPushMessages();
        waitFor(() -> loads.get() == 2);

        // Two of the stand-in's messages lie within three months; the third is older.
        assertEquals(2, MessagesHandler.getInstance(context).getMessages().getMessages().size());
    }

    @Test
    public void walletRefreshExtraShowsTheWalletTabLoadedAgain() {
        // Club "2" is the one whose wallet the redeem tests use.
        logIn(context, "2", "fan@oblarel.test", "goal2026");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        VenueViewPager pager = controller.get().findViewById(R.id.pager);
        // getItem(1) is the wallet fragment, whose list view holds the pull-to-refresh layout.
        SwipeRefreshLayout walletRefresh = ((FlowPagerAdapter<?>) pager.getAdapter()).getItem(1).requireView()
                .findViewById(R.id.fragment_list_swiperefreshlayout);
        // The first load must finish first, so the refreshing state checked below can only come
        // from the new intent.
        waitFor(() -> !walletRefresh.isRefreshing());

        // newIntent reaches the running activity. Both checks right after it run with no wait, so
        // the tab switch and the refresh start must happen synchronously.
        controller.newIntent(new Intent(controller.get(), MainActivity.class).putExtra("FRAGMENT_WALLET", "refresh"));
        assertEquals(1, pager.getCurrentItem());
        assertTrue(walletRefresh.isRefreshing());
        waitFor(() -> !walletRefresh.isRefreshing());
    }

    @Test
    public void lateMessagesAreKeptAndARecreatedMainScreenReloadsItsWallet() {
        logIn(context, "1", "fan@oblarel.test", "goal2026");
        // Push messages answered after the screen's view is gone are still kept.
        MessagesHandler.getInstance(context).clearAll();
        // A plain Activity and a null view mean the answer arrives with no view to notify, yet the
        // handler must still store both messages.
        new MainActivityPresenter(Robolectric.buildActivity(android.app.Activity.class).get(), null).loadPushMessages();
        waitFor(() -> MessagesHandler.getInstance(context).getMessages().getMessages().size() == 2);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // recreate destroys and rebuilds the activity. The refresh intent then goes to the rebuilt
        // instance, whose wallet tab must show the product again.
        controller.recreate();
        controller.newIntent(new Intent(controller.get(), MainActivity.class).putExtra("FRAGMENT_WALLET", "refresh"));
        waitFor(() -> findText(tab(controller.get(), 1), "Oblarel Handball") != null);
    }
}
