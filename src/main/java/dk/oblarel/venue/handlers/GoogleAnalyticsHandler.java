package dk.oblarel.venue.handlers;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Reports what the user views and redeems to Firebase Analytics.
 */
public class GoogleAnalyticsHandler {

    public enum ContentType {
        REDEEM_PRODUCT_FLOW, PRODUCT_REDEEMED
    }

    private final FirebaseAnalytics mFirebaseAnalytics;

    public GoogleAnalyticsHandler(Context context) {
        // getInstance returns Firebase's shared instance, so every handler logs to the same
        // analytics.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public void logEvent(String event, ContentType contentType) {
        Bundle bundle = new Bundle();
        // The enum constant name is sent, for example PRODUCT_REDEEMED, so renaming a constant
        // changes the reported value.
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType.name());
        mFirebaseAnalytics.logEvent(event, bundle);
    }

    public void logEvent(String event, int itemId, ContentType contentType) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType.name());
        // The item id is sent as text, so 42 becomes "42".
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(itemId));
        mFirebaseAnalytics.logEvent(event, bundle);
    }
}
