package dk.oblarel.venue.mvp.views.listitems;

import android.content.Context;
import android.view.View;

import dk.oblarel.venue.models.venueapi.CustomerSeasonCards;
import dk.oblarel.venue.models.venueapi.SeasonCard;
import dk.oblarel.venue.mvp.views.listitems.base.BaseViewHolder;

/**
 * A group of season cards of one organizer: the season and the cards' names. A tap opens the
 * cards' details in the mode the tag names.
 */
public class CustomerSeasonCardViewHolder extends BaseViewHolder<CustomerSeasonCards> {

    private final String mTag;
    private final OnClickListener mOnClickListener;

    public CustomerSeasonCardViewHolder(View view, CustomerSeasonCards seasonCards, String tag, OnClickListener onClickListener) {
        super(view);
        mTag = tag;
        mOnClickListener = onClickListener;
        setData(view.getContext(), seasonCards);
    }

    @Override
    public void setData(Context context, CustomerSeasonCards seasonCards) {
        StringBuilder cards = new StringBuilder();
        for (SeasonCard seasonCard : seasonCards.getSeasoncards()) {
            if (cards.length() > 0) {
                cards.append(System.lineSeparator());
            }
            cards.append(seasonCard.getName()).append(", ").append(seasonCard.getSeat());
        }
        bindRow(seasonCards.getOrganizerName() + " " + seasonCards.getName(), cards.toString(), null, mTag, seasonCards, mOnClickListener);
    }
}
