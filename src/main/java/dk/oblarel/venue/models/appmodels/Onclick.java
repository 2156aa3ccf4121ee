package dk.oblarel.venue.models.appmodels;

import android.view.View;

/**
 * A click on a list row: what to do (the action tag), the row's item and the row's image view,
 * which a screen opened from the row may share as a transition element.
 */
public class Onclick {
    private final String mAction;
    private final Object mItem;
    private final View mView;

    public Onclick(String action, Object item, View view) {
        mAction = action;
        mItem = item;
        mView = view;
    }

    public String getAction() {
        return mAction;
    }

    public Object getItem() {
        return mItem;
    }

    public View getView() {
        return mView;
    }
}
