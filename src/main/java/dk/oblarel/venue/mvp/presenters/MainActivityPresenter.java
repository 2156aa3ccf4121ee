/*
 * Drives the main screen. It builds one tab fragment per tab in the selected club's configuration,
 * places them in a view pager and keeps them in mFragments. Tab reloads and file-chooser
 * forwarding read that list, so onPopulateViewPager must run first. The drawer is filled with the
 * customer fetched for the stored JWT's customer id; a missing token or a failed fetch logs out.
 * Push messages are loaded for a six-month window around now, and ticket events are recorded as
 * seen when the tickets tab scrolls. The view is held through a weak reference that may be empty.
 */
package dk.oblarel.venue.mvp.presenters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;

import dk.oblarel.venue.R;
import dk.oblarel.venue.handlers.MessagesHandler;
import dk.oblarel.venue.handlers.StorageHandler;
import dk.oblarel.venue.handlers.TokenHandler;
import dk.oblarel.venue.models.datamodels.SeenEvents;
import dk.oblarel.venue.models.datamodels.User;
import dk.oblarel.venue.models.rest.OnGetResponseCallback;
import dk.oblarel.venue.models.venueapi.Customer;
import dk.oblarel.venue.models.venueapi.CustomerProducts;
import dk.oblarel.venue.models.venueapi.Event;
import dk.oblarel.venue.models.venueapi.Message;
import dk.oblarel.venue.models.venueapi.Token;
import dk.oblarel.venue.models.venueapi.WebContentContainer;
import dk.oblarel.venue.models.venueapi.config.ClubConfiguration;
import dk.oblarel.venue.models.venueapi.config.TabConfiguration;
import dk.oblarel.venue.models.venueapi.config.TabType;
import dk.oblarel.venue.mvp.contracts.MainActivityContract;
import dk.oblarel.venue.mvp.presenters.base.BasePresenter;
import dk.oblarel.venue.mvp.views.activities.SettingsActivity;
import dk.oblarel.venue.mvp.views.adapters.FlowPagerAdapter;
import dk.oblarel.venue.mvp.views.dialogs.VenueMessageDialog;
import dk.oblarel.venue.mvp.views.fragments.NavigationDrawerFragment;
import dk.oblarel.venue.mvp.views.fragments.tabs.IReloadableTabFragment;
import dk.oblarel.venue.mvp.views.fragments.tabs.common.IGlobalClickListener;
import dk.oblarel.venue.mvp.views.fragments.tabs.main.MainFragment;
import dk.oblarel.venue.mvp.views.fragments.tabs.sellable.SellableFragment;
import dk.oblarel.venue.mvp.views.fragments.tabs.sellablecategories.SellableCategoriesContainerFragment;
import dk.oblarel.venue.mvp.views.fragments.tabs.ticket.TicketFragment;
import dk.oblarel.venue.mvp.views.fragments.tabs.voucher.VoucherFragment;
import dk.oblarel.venue.mvp.views.fragments.tabs.wallet.WalletFragment;
import dk.oblarel.venue.mvp.views.fragments.tabs.wallet.walletgroup.WalletGroupFragment;
import dk.oblarel.venue.mvp.views.fragments.tabs.webview.WebViewFragment;
import dk.oblarel.venue.services.configuration.ClubConfigurationService;
import dk.oblarel.venue.services.webcontent.WebContentService;
import dk.oblarel.venue.widget.VenueViewPager;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import timber.log.Timber;

public class MainActivityPresenter extends BasePresenter<Context, MainActivityContract.RequiredViewOps>
        implements MainActivityContract.PresenterOps,
        MainActivityContract.RequiredPresenterModelOps,
        MainActivityContract.FragmentOps,
        IGlobalClickListener {

    // The tabbar fragments.
    private ArrayList<Fragment> mFragments = new ArrayList<>();

    /**
     * Constructor for this class.
     */
    public MainActivityPresenter(Context context,
                                 MainActivityContract.RequiredViewOps view) {
        super(context, view);
    }

    @Override
    public void onPostCreate(final Activity activity, Intent intent) {
        // The user and login type from the launching intent feed only a debug log; without a user,
        // the logged name is empty.
        User user = intent.getParcelableExtra("USER");
        String receivedUserName = "";
        if (user != null) {
            receivedUserName = user.getName();
        }
        String loginType = intent.getStringExtra("LOGIN_TYPE");
        Timber.d("Logged in as: " + receivedUserName + " via " + loginType);

    }

    @Override
    public void onConfigurationChanged(MainActivityContract.RequiredViewOps view) {
        // Swaps in the new view, for example after the activity is recreated, so later callbacks
        // reach it and not the old one.
        mViewOps = new WeakReference<>(view);
    }

    @Override
    public void onNavigationDrawerItemClick(final NavigationDrawerFragment fragment, View view) {
        // this handles the navigation options
        switch (view.getId()) {
            // Each case matches a drawer item's view id; clicks on any other id do nothing.
            case R.id.menu_item_settings:
                // Go to the settings
                startActivity(SettingsActivity.class);
                break;

            case R.id.menu_item_logout:
                // handle logging out
                logout();
                break;


            case R.id.menu_item_impressum:
            {
                String title = mContext.getString(R.string.menu_label_impressum);
                // The club's impressum as fetched with its web content, else the app's own.
                WebContentContainer webContent = WebContentService.getWebContent(mContext);
                // Html.fromHtml turns the HTML into plain text, and trim drops leading and
                // trailing whitespace before it becomes the dialog body.
                String body = webContent != null && webContent.getImpressum() != null
                        ? Html.fromHtml(webContent.getImpressum().getContent()).toString().trim()
                        : mContext.getString(R.string.impressum_string);
                final VenueMessageDialog venueMessageDialog = VenueMessageDialog.newInstance(title, body);

                // The left button only closes the dialog.
                venueMessageDialog.setOnLeftClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        venueMessageDialog.dismiss();
                    }
                });
                venueMessageDialog.show(mContext.getFragmentManager(), "");
            }
            break;
        }
    }

    @Override
    public void setupNavigationController(final NavigationDrawerFragment fragment, DrawerLayout drawerLayout) {
        // The drawer is set up before the asynchronous customer fetch, so it already exists when
        // onSuccess fills it in.
        fragment.setUp(R.id.navigation_drawer, drawerLayout);

        TokenHandler tokenHandler = TokenHandler.Companion.instance(mContext);
        Token token = tokenHandler.getJwtToken();
        // Without a stored token no customer can be fetched, so the user is logged out at once; a
        // failed fetch logs out as well.
        if (token != null) {
            mServiceHandler.getCustomer(token.getCustomerId(), new OnGetResponseCallback<Customer>() {
                @Override
                public void onSuccess(Customer data) {

                    // The customer is cached under Cache/User before the drawer is filled.
                    mStorageHandler.saveFile(Customer.class, data, "Cache", "User");
                    //fill in the navigation drawer
                    fragment.setCustomer(data);
                }

                @Override
                public void onError(Throwable e) {
                    logout();
                }
            });
        } else {
            logout();
        }
    }

    /**
     * Maps a tab's type to a new fragment. Tickets, webview, main and vouchers get their tab
     * configuration, while wallet, sellables and sellableCategories are built without it. Any
     * other type throws UnsupportedOperationException.
     */
    private static Fragment tabNewInstanceFromConfiguration(ClubConfiguration clubConfiguration, TabConfiguration tabConfiguration) {
        Fragment fragment;
        switch (tabConfiguration.getType()) {
            case tickets:
                fragment = TicketFragment.newInstance(tabConfiguration);
                break;
            case webview:
                fragment = WebViewFragment.newInstance(tabConfiguration);
                break;
            case wallet:

                // Wallet groups are used only when the flag is explicitly true; a null flag counts
                // as off and is never unboxed.
                if (clubConfiguration.getEnabledWalletGroups() != null && clubConfiguration.getEnabledWalletGroups()) {
                    fragment = WalletGroupFragment.newInstance();
                } else {
                    fragment = WalletFragment.newInstance(null);
                }

                break;
            case main:
                fragment = MainFragment.newInstance(tabConfiguration);
                break;
            case vouchers:
                fragment = VoucherFragment.newInstance(tabConfiguration);
                break;
            case sellables:
                fragment = SellableFragment.newInstance(null);
                break;

            case sellableCategories:
                fragment = SellableCategoriesContainerFragment.newInstance();
                break;

            default:
                throw new UnsupportedOperationException("Unknown tab type: " + tabConfiguration.getType());
        }
        return fragment;
    }

    @Override
    public VenueViewPager onPopulateViewPager(FragmentManager fragmentManager, VenueViewPager viewPager, Context context) {
        ClubConfiguration clubConfiguration = ClubConfigurationService.Companion.getSelectedClub(mContext);
        for (TabConfiguration tabConfiguration : clubConfiguration.getTabs()) {
            // After a recreation the pager shows the tab the fragment manager restored (under the
            // adapter's tag for its position), so that one is kept rather than a new one.
            Fragment fragment = fragmentManager.findFragmentByTag("android:switcher:" + viewPager.getId() + ":" + mFragments.size());
            // The lookup runs before the add, so mFragments.size() equals this tab's index; the
            // third tab, for example, looks for position 2.
            if (fragment == null) {
                fragment = tabNewInstanceFromConfiguration(clubConfiguration, tabConfiguration);
            }
            mFragments.add(fragment);
        }

        // Create the adapter that will return a fragment for each configured tab.
        FlowPagerAdapter pagerAdapter = new FlowPagerAdapter<>(fragmentManager, mFragments);

        // Set up the ViewPager with the sections adapter.
        viewPager.setAdapter(pagerAdapter);
        // A limit equal to the tab count keeps every tab's fragment attached while off screen;
        // with 5 tabs, up to 5 pages on each side are kept.
        viewPager.setOffscreenPageLimit(mFragments.size());
        viewPager.setPagingEnabled(false);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrolled(final int pos, float offset, int offsetPixels) {
                // pos indexes the same getTabs() list the fragments were built from, so it names
                // the tab at that pager position.
                TabConfiguration tab = ClubConfigurationService.Companion.getSelectedClub(mContext).getTabs().get(pos);
                // On the tickets tab, mark all of the customer's events as seen
                if (tab.getType() == TabType.tickets) {
                    StorageHandler storageHandler = StorageHandler.getInstance(mContext);
                    SeenEvents seenEvents = storageHandler.readFile(SeenEvents.class, "Cache", "SeenEvents");
                    // With no stored file yet, it starts from an empty list.
                    if (seenEvents == null) {
                        seenEvents = new SeenEvents();
                    }
                    CustomerProducts customerProducts = storageHandler.readFile(CustomerProducts.class, "Cache", "CustomerProducts");

                    // Without cached products nothing is added, but the seen list is still written
                    // back below.
                    if (customerProducts != null) {
                        List<Event> events = customerProducts.getAllEvents();
                        for (Event event : events) {
                            boolean isSeen = false;

                            // A linear scan per event, and ids already present are skipped. For
                            // example, seen [3, 5] with events 5 and 7 becomes [3, 5, 7].
                            for (Integer id : seenEvents.getSeenIds()) {
                                if (id.equals(event.getId())) {
                                    isSeen = true;
                                }
                            }

                            if (!isSeen) {
                                seenEvents.getSeenIds().add(event.getId());
                            }
                        }
                    }
                    // onPageScrolled fires many times during one scroll, so this read, merge and
                    // save repeats; skipping known ids means repeats add nothing.
                    storageHandler.saveFile(SeenEvents.class, seenEvents, "Cache", "SeenEvents");
                }
            }

            @Override
            public void onPageScrollStateChanged(final int scrollState) {
            }
        });

        return viewPager;
    }

    @Override
    public void onConnectionError() {
        super.onConnectionError();
        // The view may already be gone, in which case the call is skipped; the two scroll methods
        // below follow the same rule.
        MainActivityContract.RequiredViewOps view = mViewOps.get();
        if (view != null) {
            view.onConnectionError();
        }
    }

    @Override
    public void showViewsWhenListScroll() {
        MainActivityContract.RequiredViewOps view = mViewOps.get();
        if (view != null) {
            view.showViewsWhenListScroll();
        }
    }

    @Override
    public void hideViewsWhenListScroll() {
        MainActivityContract.RequiredViewOps view = mViewOps.get();
        if (view != null) {
            view.hideViewsWhenListScroll();
        }
    }

    @Override
    public void loadPushMessages() {
        //Load messages
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Calendar monthCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Subtracting 3 months and then adding 6 gives a window from three months before now to
        // three months after it.
        monthCalendar.add(Calendar.MONTH, -3);
        String fromDate = formatter.format(monthCalendar.getTime());
        monthCalendar.add(Calendar.MONTH, 6);
        String toDate = formatter.format(monthCalendar.getTime());

        mServiceHandler.getPushMessages(fromDate, toDate, new OnGetResponseCallback<List<Message>>() {
            @Override
            public void onSuccess(List<Message> data) {

                // Each server message is copied into a fresh Message holding only its sent time,
                // title and body, flagged unread and not deleted. It is then added through the
                // MessagesHandler instance.
                for (Message message : data) {
                    Message msg = new Message();
                    msg.setSentTime(message.getSentTime());
                    msg.setTitle(message.getTitle());
                    msg.setBody(message.getBody());
                    msg.setRead(false);
                    msg.setDeleted(false);
                    MessagesHandler messagesHandler = MessagesHandler.getInstance(mContext);
                    messagesHandler.getMessages().addToMessages(msg, mContext);
                }
                // The view is notified once after all messages are added, even when the list is
                // empty, unless it is gone by the time the answer arrives.
                MainActivityContract.RequiredViewOps view = mViewOps.get();
                if (view != null) {
                    view.newMessagesReceived();
                }
            }

            @Override
            public void onError(Throwable e) {
                // Failures are only logged; the view is not told.
                Timber.d(" MainActivityPresenter loadPushMessages ERROR");
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any exception raised while handling a result is logged, and the super call below still
        // runs.
        try {
            // Request 1221 reaches the view only when the result code is 1212; other results are
            // ignored.
            if (requestCode == 1221) {
                if (resultCode == 1212) {
                    mViewOps.get().onActivityReturn();
                }
            } else if (requestCode == 8000 && data != null) {
                // A missing extra counts as failure, so the error snackbar is shown. Result 8001
                // shows the lending messages and 8002 the reclaiming ones; other result codes show
                // nothing.
                boolean resultExtra = data.getBooleanExtra("GAMEPRODUCT_EXTRAS_RESULT", false);

                View decorView = mContext.getWindow().getDecorView();

                if (resultCode == 8001) {
                    if (resultExtra) {
                        Snackbar.make(decorView, R.string.lend_season_card_success, Snackbar.LENGTH_SHORT).show();
                    } else {
                        Snackbar.make(decorView, R.string.lend_season_card_error, Snackbar.LENGTH_SHORT).show();
                    }

                } else if (resultCode == 8002) {
                    if (resultExtra) {
                        Snackbar.make(decorView, R.string.reclaim_season_card_success, Snackbar.LENGTH_SHORT).show();
                    } else {
                        Snackbar.make(decorView, R.string.reclaim_season_card_error, Snackbar.LENGTH_SHORT).show();
                    }

                }
            } else if (requestCode == WebViewFragment.REQUEST_FILE_CHOOSER) {
                // The result goes to every web view tab, not just one; before the pager is
                // populated the list is empty and nothing is forwarded.
                for (WebViewFragment webViewFragment : findWebViewFragments()) {
                    webViewFragment.onActivityResult(requestCode, resultCode, data);
                }
            }


        } catch (Exception e) {
            Timber.w(e);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Keeps the web view tabs in tab order.
     */
    private List<WebViewFragment> findWebViewFragments() {
        List<WebViewFragment> webViewFragments = new ArrayList<>();
        for (Fragment fragment : mFragments) {
            if (fragment instanceof WebViewFragment) {
                WebViewFragment webViewFragment = (WebViewFragment) fragment;
                webViewFragments.add(webViewFragment);
            }
        }

        return webViewFragments;
    }

    @Override
    public void reloadTab(int tabIndex) {
        // An index at or past the end is only logged. mFragments stays empty until
        // onPopulateViewPager has run, so every index fails before that.
        if (mFragments == null || mFragments.size() <= tabIndex) {
            Timber.e("Unable to reload tab at position %s", tabIndex);
            return;
        }

        Fragment fragment = mFragments.get(tabIndex);

        // Only tabs implementing IReloadableTabFragment can reload; any other tab gets the warning
        // below.
        if (fragment instanceof IReloadableTabFragment) {
            ((IReloadableTabFragment) fragment).reload();
            return;
        }

        Timber.w("Cannot reload tab at position %s - tab does not implement IReloadableTabFragment", tabIndex);
    }
}
