/*
 * Tickets tab that loads itself through the service handler rather than through a presenter. Each
 * load fetches the customer's products, clears the list and adds a row for each customer event
 * that locateEvent resolves, showing its name, date and image. Both success and error end in
 * onRowsAdded, so the spinner stops either way and an empty list shows the empty label.
 */
package dk.oblarel.venue.mvp.views.fragments.tabs.ticket;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import dk.oblarel.venue.R;
import dk.oblarel.venue.handlers.ServiceHandler;
import dk.oblarel.venue.models.rest.OnGetResponseCallback;
import dk.oblarel.venue.models.venueapi.CustomerEvents;
import dk.oblarel.venue.models.venueapi.CustomerProducts;
import dk.oblarel.venue.models.venueapi.Event;
import dk.oblarel.venue.models.venueapi.config.TabConfiguration;
import dk.oblarel.venue.mvp.views.fragments.tabs.common.SwipeToRefreshListFragmentBase;

/**
 * Tickets tab: the events the customer holds tickets for.
 */
public class TicketFragment extends SwipeToRefreshListFragmentBase {

    public static Fragment newInstance(TabConfiguration tabConfiguration) {
        return new TicketFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    protected void loadData(boolean isRefreshing) {
        // The same request runs for the first load and for a refresh; isRefreshing does not change
        // it.
        ServiceHandler.getInstance(requireContext()).getEventsAndCustomerProduct(new OnGetResponseCallback<CustomerProducts>() {
            @Override
            public void onSuccess(CustomerProducts customerProducts) {
                mMergeAdapter.clear();
                for (CustomerEvents customerEvent : customerProducts.getEvents()) {
                    Event event = customerProducts.locateEvent(customerEvent.getId());
                    // Customer events that locateEvent cannot resolve get no row, so there can be
                    // fewer rows than events held.
                    if (event != null) {
                        addRow(event.getName(), event.getDate(), event.getImage());
                    }
                }
                onRowsAdded(R.string.label_no_elements);
            }

            @Override
            public void onError(Throwable e) {
                // An error also clears the rows, so a failed refresh shows the empty label rather
                // than the earlier list.
                mMergeAdapter.clear();
                onRowsAdded(R.string.label_no_elements);
            }
        });
    }
}
