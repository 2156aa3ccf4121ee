package dk.oblarel.venue.mvp.views.fragments.base;

/**
 * Marks the fragment operations of an MVP contract.
 */
public interface IFragmentOps {
}
