/*
 * Binds one Event into a list row through BaseViewHolder.bindRow, using the event's name, date and
 * image. A tap reports CALL_EVENT_DETAILS with the CustomerEvents the holder was built with, not
 * with the event itself.
 */
package dk.oblarel.venue.mvp.views.listitems;

import android.content.Context;
import android.view.View;

import dk.oblarel.venue.models.venueapi.CustomerEvents;
import dk.oblarel.venue.models.venueapi.Event;
import dk.oblarel.venue.mvp.views.listitems.base.BaseViewHolder;

/**
 * A ticketed event of the wallet: the event's name and date.
 */
public class CustomerEventViewHolder extends BaseViewHolder<Event> {

    /**
     * The wallet entry the event belongs to. A tap reports this entry, not the bound event.
     */
    private final CustomerEvents mCustomerEvent;
    private final OnClickListener mOnClickListener;

    public CustomerEventViewHolder(View view, CustomerEvents customerEvent, Event event, OnClickListener onClickListener) {
        super(view);
        mCustomerEvent = customerEvent;
        mOnClickListener = onClickListener;
        // Binds during construction. The fields are assigned first because setData reads them.
        setData(view.getContext(), event);
    }

    @Override
    public void setData(Context context, Event event) {
        bindRow(event.getName(), event.getDate(), event.getImage(), "CALL_EVENT_DETAILS", mCustomerEvent, mOnClickListener);
    }
}
