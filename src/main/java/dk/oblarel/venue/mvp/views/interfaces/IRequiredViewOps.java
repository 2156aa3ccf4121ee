package dk.oblarel.venue.mvp.views.interfaces;

/**
 * Marks the view operations a presenter of an MVP contract calls.
 */
public interface IRequiredViewOps {
}
