package dk.oblarel.venue.mvp.views.dialogs;

/**
 * Told the e-mail address a season card is to be lent to.
 */
public interface LendSeasonCardClicklistener {
    void confirmLend(String email);
}
