/*
 * Shows the logged-in customer at the top of the drawer and passes menu clicks on to the main
 * screen's presenter after closing the drawer. The customer can arrive before or after the view
 * exists, so setCustomer and onViewCreated both call showCustomer, which draws only when both are
 * present. setUp must run before any menu click, since onClick uses the drawer layout it stores.
 * The hosting activity must be MainActivity.
 */
package dk.oblarel.venue.mvp.views.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import dk.oblarel.venue.R;
import dk.oblarel.venue.models.venueapi.Customer;
import dk.oblarel.venue.mvp.views.activities.MainActivity;

/**
 * The main screen's drawer: the logged-in customer and the menu (settings, impressum, logout),
 * whose clicks go to the main screen's presenter.
 */
public class NavigationDrawerFragment extends Fragment implements View.OnClickListener {

    private DrawerLayout mDrawerLayout;
    private Customer mCustomer;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        // All three items share this fragment as their listener, and the presenter tells them
        // apart by the clicked view passed on in onClick.
        view.findViewById(R.id.menu_item_settings).setOnClickListener(this);
        view.findViewById(R.id.menu_item_impressum).setOnClickListener(this);
        view.findViewById(R.id.menu_item_logout).setOnClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showCustomer();
    }

    /**
     * The toolbar's drawer button opens and closes the drawer.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mDrawerLayout = drawerLayout;
        // The toolbar is looked up in the hosting activity, so that activity's layout must already
        // be set and must contain R.id.toolbar.
        Toolbar toolbar = requireActivity().findViewById(R.id.toolbar);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(requireActivity(), drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        // syncState makes the toggle icon match whether the drawer is open or closed right now.
        toggle.syncState();
    }

    public void setCustomer(Customer customer) {
        mCustomer = customer;
        showCustomer();
    }

    private void showCustomer() {
        // Whichever of setCustomer and onViewCreated happens second finds both present and draws
        // the customer.
        if (mCustomer != null && getView() != null) {
            String firstname = mCustomer.getFirstname() != null ? mCustomer.getFirstname() : "";
            // Null name parts become empty and trim removes the spare space; for example,
            // firstname "A" with a null lastname gives "A " and then "A".
            String lastname = mCustomer.getLastname() != null ? mCustomer.getLastname() : "";
            ((TextView) getView().findViewById(R.id.navigation_drawer_customer_name)).setText((firstname + " " + lastname).trim());
            ((TextView) getView().findViewById(R.id.navigation_drawer_customer_email)).setText(mCustomer.getEmail());
        }
    }

    @Override
    public void onClick(View view) {
        // The drawer closes first, then the click goes on with this fragment and the clicked view.
        mDrawerLayout.closeDrawer(GravityCompat.START);
        ((MainActivity) requireActivity()).getPresenter().onNavigationDrawerItemClick(this, view);
    }
}
