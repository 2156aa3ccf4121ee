package dk.oblarel.venue.models.rest;

/**
 * Result of an asynchronous venue API call, delivered on the main thread.
 */
public interface OnGetResponseCallback<T> {

    void onSuccess(T object);

    void onError(Throwable error);
}
