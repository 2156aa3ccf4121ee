/*
 * Builds the main screen in onCreate: the presenter sets up the drawer and fills the pager, the
 * tab titles come from the selected club, push messages are loaded, and notification extras in the
 * intent are shown as a dialog. The wallet tab is located by its type, not its position, every
 * time it is needed. The presenter receives every activity result before the activity acts on it.
 */
package dk.oblarel.venue.mvp.views.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.tabs.TabLayout;

import dk.oblarel.venue.R;
import dk.oblarel.venue.models.venueapi.config.TabConfiguration;
import dk.oblarel.venue.models.venueapi.config.TabType;
import dk.oblarel.venue.mvp.contracts.MainActivityContract;
import dk.oblarel.venue.mvp.presenters.MainActivityPresenter;
import dk.oblarel.venue.mvp.views.dialogs.VenueMessageDialog;
import dk.oblarel.venue.mvp.views.fragments.NavigationDrawerFragment;
import dk.oblarel.venue.services.configuration.ClubConfigurationService;
import dk.oblarel.venue.widget.VenueViewPager;

import java.util.List;

import timber.log.Timber;

/**
 * The main screen: one tab per tab of the selected club, a navigation drawer with the customer,
 * and the push messages of the last months loaded on start. An intent with FRAGMENT_WALLET=refresh
 * shows the wallet tab, loaded afresh.
 */
public class MainActivity extends AppCompatActivity implements MainActivityContract.RequiredViewOps {

    private MainActivityPresenter mPresenter;
    private VenueViewPager mViewPager;
    private TabLayout mTabLayout;
    /**
     * This is the selected club's tab list, and index i names tab i of the tab strip.
     */
    private List<TabConfiguration> mTabs;

    public MainActivityPresenter getPresenter() {
        return mPresenter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));
        // The presenter is created first, since every step below goes through it.
        mPresenter = new MainActivityPresenter(this, this);

        NavigationDrawerFragment drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mPresenter.setupNavigationController(drawerFragment, findViewById(R.id.drawer_layout));

        // Uses the pager the presenter returns and links the tab strip to it before the titles are
        // set, because getTabAt needs the tabs to exist.
        mViewPager = mPresenter.onPopulateViewPager(getSupportFragmentManager(), findViewById(R.id.pager), this);
        mTabLayout = findViewById(R.id.tabs);
        mTabLayout.setupWithViewPager(mViewPager);
        // A selected club is required here; titles are set by index, so tab i gets the title of
        // the club's tab i.
        mTabs = ClubConfigurationService.getSelectedClub(this).getTabs();
        for (int i = 0; i < mTabs.size(); i++) {
            mTabLayout.getTabAt(i).setText(mTabs.get(i).getTitle());
        }

        mPresenter.loadPushMessages();
        // The notification extras come from the intent that LoginPresenter's openMain built.
        showNotification(getIntent());
        showWalletTab(getIntent(), false);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mPresenter.onPostCreate(this, getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls see the new extras.
        setIntent(intent);
        showWalletTab(intent, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mPresenter.onActivityResult(requestCode, resultCode, data);
        // A lent or reclaimed season card has moved, so the wallet is loaded again.
        if (requestCode == 8000) {
            reloadWalletTab();
        }
    }

    private void showNotification(Intent intent) {
        String title = intent.getStringExtra("NOTIFICATION_TITLE");
        String message = intent.getStringExtra("NOTIFICATION_MESSAGE");
        if (title != null && message != null) {
            final VenueMessageDialog dialog = VenueMessageDialog.newInstance(title, message);
            dialog.setOnLeftClick(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.show(getFragmentManager(), "");
        }
    }

    /**
     * A tab's content exists only once the new activity has laid it out, so only a running main
     * screen reloads it; a new one loads its tabs anyway.
     */
    private void showWalletTab(Intent intent, boolean reload) {
        // Any other value, or a missing extra, leaves the current tab as it is.
        if (!"refresh".equals(intent.getStringExtra("FRAGMENT_WALLET"))) {
            return;
        }
        // When no tab has the wallet type, walletTabIndex returns the tab count, and this check
        // skips selecting a page that does not exist.
        if (walletTabIndex() < mTabs.size()) {
            mViewPager.setCurrentItem(walletTabIndex());
        }
        if (reload) {
            reloadWalletTab();
        }
    }

    private void reloadWalletTab() {
        mPresenter.reloadTab(walletTabIndex());
    }

    /**
     * Returns the first tab of wallet type, or mTabs.size() when there is none; for example, a
     * club with four tabs and no wallet tab gives 4.
     */
    private int walletTabIndex() {
        for (int i = 0; i < mTabs.size(); i++) {
            if (mTabs.get(i).getType() == TabType.wallet) {
                return i;
            }
        }
        return mTabs.size();
    }

    @Override
    public void onConnectionError() {
        Timber.w("Main screen: connection error");
    }

    @Override
    public void showViewsWhenListScroll() {
        mTabLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideViewsWhenListScroll() {
        // GONE is used rather than INVISIBLE, so the tab strip takes up no space while hidden.
        mTabLayout.setVisibility(View.GONE);
    }

    @Override
    public void newMessagesReceived() {
        Timber.d("Push messages loaded");
    }

    @Override
    public void onActivityReturn() {
        Timber.d("Returned to the main screen");
    }
}
