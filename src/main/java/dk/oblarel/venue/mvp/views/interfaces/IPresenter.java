package dk.oblarel.venue.mvp.views.interfaces;

/**
 * Marks a presenter of an MVP contract.
 */
public interface IPresenter {
}
