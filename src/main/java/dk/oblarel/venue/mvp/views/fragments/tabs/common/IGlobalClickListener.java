package dk.oblarel.venue.mvp.views.fragments.tabs.common;

import dk.oblarel.venue.models.appmodels.Onclick;

/**
 * Receives the clicks on list rows of every tab.
 */
public interface IGlobalClickListener {
    void onClickItem(Onclick onclick);
}
