/*
 * Shows each season card of a group, passed in as Gson JSON, as one inflated row, and in lend mode
 * turns each row's button into a lend or reclaim action. A reclaim calls the service handler at
 * once. A lend first stores the card in mLendSeasonCard and opens the e-mail dialog, and the
 * request is sent only when confirmLend receives the address. Both requests use the callback from
 * answer, which ends the screen with its result code and a success flag. mLendSeasonCard is the
 * state shared by the click, the saved instance state and confirmLend, so it must hold a card
 * before confirmLend runs.
 */
package dk.oblarel.venue.mvp.views.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import dk.oblarel.venue.R;
import dk.oblarel.venue.handlers.ServiceHandler;
import dk.oblarel.venue.models.rest.OnGetResponseCallback;
import dk.oblarel.venue.models.venueapi.CustomerSeasonCards;
import dk.oblarel.venue.models.venueapi.SeasonCard;
import dk.oblarel.venue.mvp.views.dialogs.LendSeasonCardClicklistener;
import dk.oblarel.venue.mvp.views.dialogs.LendSeasonCardDialog;

/**
 * The season cards of one wallet row. In lend mode each card can be lent to another customer by
 * e-mail, or reclaimed once lent; the screen then answers result 8001 (lend) or 8002 (reclaim)
 * with GAMEPRODUCT_EXTRAS_RESULT telling whether the venue API accepted it.
 */
public class SeasonCardDetailsActivity extends AppCompatActivity implements LendSeasonCardClicklistener {

    private static final String EXTRA_SEASON_CARDS = "SEASON_CARDS";
    private static final String EXTRA_LEND = "LEND";
    private static final String STATE_LEND_SEASON_CARD = "LEND_SEASON_CARD";

    private SeasonCard mLendSeasonCard;

    public static Intent newIntent(Context context, CustomerSeasonCards seasonCards, boolean lend) {
        Intent intent = new Intent(context, SeasonCardDetailsActivity.class);
        // The group travels as a JSON string, so no Parcelable is needed, and onCreate reads it
        // back with the same Gson mapping.
        intent.putExtra(EXTRA_SEASON_CARDS, new Gson().toJson(seasonCards));
        intent.putExtra(EXTRA_LEND, lend);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_season_card_details);
        CustomerSeasonCards seasonCards = new Gson().fromJson(getIntent().getStringExtra(EXTRA_SEASON_CARDS), CustomerSeasonCards.class);
        boolean lend = getIntent().getBooleanExtra(EXTRA_LEND, false);
        setTitle(seasonCards.getOrganizerName() + " " + seasonCards.getName());

        LinearLayout list = findViewById(R.id.season_card_details_list);
        for (final SeasonCard seasonCard : seasonCards.getSeasoncards()) {
            View row = LayoutInflater.from(this).inflate(R.layout.listitem_season_card_detail, list, false);
            // A card counts as lent only when lentTo is neither null nor empty, and this one flag
            // picks both the extra text line and what the button does.
            final boolean lent = seasonCard.getLentTo() != null && !seasonCard.getLentTo().isEmpty();
            String text = seasonCard.getName() + System.lineSeparator() + seasonCard.getSeat();
            if (lent) {
                text += System.lineSeparator() + getString(R.string.season_card_lent_to, seasonCard.getLentTo());
            }
            ((TextView) row.findViewById(R.id.season_card_detail_text)).setText(text);
            Button button = row.findViewById(R.id.season_card_detail_button);
            // Outside lend mode the button is gone, so the rows only show the cards.
            button.setVisibility(lend ? View.VISIBLE : View.GONE);
            button.setText(lent ? R.string.button_reclaim_season_card : R.string.button_lend_season_card);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (lent) {
                        // A reclaim needs no dialog; the code 8002 is captured by answer and
                        // handed to finishWith whatever the outcome.
                        ServiceHandler.getInstance(SeasonCardDetailsActivity.this).reclaimSeasonCard(seasonCard.getId(), answer(8002));
                    } else {
                        // Kept before the dialog opens, because confirmLend receives only the
                        // e-mail address and reads the card from this field.
                        mLendSeasonCard = seasonCard;
                        new LendSeasonCardDialog(SeasonCardDetailsActivity.this).show(getSupportFragmentManager(), "");
                    }
                }
            });
            list.addView(row);
            // A lend dialog the system recreates answers for the card it was opened for.
            if (savedInstanceState != null && savedInstanceState.getInt(STATE_LEND_SEASON_CARD, -1) == seasonCard.getId()) {
                mLendSeasonCard = seasonCard;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only while a lend is pending; onCreate compares this id with each card's id to
        // find the card again.
        if (mLendSeasonCard != null) {
            outState.putInt(STATE_LEND_SEASON_CARD, mLendSeasonCard.getId());
        }
    }

    @Override
    public void confirmLend(String email) {
        // Uses the card picked by the last lend click, or the one restored after recreation, and
        // reports under code 8001.
        ServiceHandler.getInstance(this).lendSeasonCard(mLendSeasonCard.getId(), email, answer(8001));
    }

    /**
     * Both outcomes close the screen with the same code and differ only in the boolean extra; for
     * example, a rejected lend gives code 8001 with GAMEPRODUCT_EXTRAS_RESULT false.
     */
    private OnGetResponseCallback<Void> answer(final int resultCode) {
        return new OnGetResponseCallback<Void>() {
            @Override
            public void onSuccess(Void object) {
                finishWith(resultCode, true);
            }

            @Override
            public void onError(Throwable e) {
                finishWith(resultCode, false);
            }
        };
    }

    private void finishWith(int resultCode, boolean success) {
        setResult(resultCode, new Intent().putExtra("GAMEPRODUCT_EXTRAS_RESULT", success));
        finish();
    }
}
