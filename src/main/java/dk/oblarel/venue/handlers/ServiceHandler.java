/*
 * Wraps the Retrofit venue API for the screens. Each public method builds a call from
 * VenueRestHandler's API, often with a string map built by body, and enqueues it through enqueue,
 * which routes a successful response's body to onSuccess and a refusal or a transport failure to
 * onError. One instance is kept per application context, and the API object is fetched again for
 * every request. validateToken is the one method that hands the whole Response to onSuccess
 * instead of its body.
 */
package dk.oblarel.venue.handlers;

import android.content.Context;

import dk.oblarel.venue.generel.Constants;
import dk.oblarel.venue.models.rest.OnGetResponseCallback;
import dk.oblarel.venue.models.venueapi.AddressConfiguration;
import dk.oblarel.venue.models.venueapi.Customer;
import dk.oblarel.venue.models.venueapi.CustomerProducts;
import dk.oblarel.venue.models.venueapi.HomeElements;
import dk.oblarel.venue.models.venueapi.Message;
import dk.oblarel.venue.models.venueapi.RedeemProducts;
import dk.oblarel.venue.models.venueapi.Sellable;
import dk.oblarel.venue.models.venueapi.SellableCategory;
import dk.oblarel.venue.models.venueapi.Token;
import dk.oblarel.venue.models.venueapi.Voucher;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * The venue API calls of the screens. Each answers through its callback on the main thread: a
 * successful response with its body, anything else with the error (an HttpException for a refusal).
 */
public class ServiceHandler {
    /**
     * Replaced when getInstance is called with a different application context.
     */
    private static ServiceHandler instance;
    private final Context mContext;

    private ServiceHandler(Context context) {
        mContext = context;
    }

    public static synchronized ServiceHandler getInstance(Context context) {
        Context app = context.getApplicationContext();
        // Only the application context is stored, so the handler never holds on to an activity.
        if (instance == null || instance.mContext != app) {
            instance = new ServiceHandler(app);
        }
        return instance;
    }

    private VenueRestHandler.VenueApi api() {
        return VenueRestHandler.getInstance(mContext).getApi();
    }

    /**
     * Static and package-visible, so other handlers can reuse it. A success without a body, as on
     * Void endpoints, calls onSuccess(null).
     */
    static <T> void enqueue(Call<T> call, final OnGetResponseCallback<T> callback) {
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                // isSuccessful means a code from 200 to 299; a 401, for example, reaches onError
                // as an HttpException that carries the code.
                if (response.isSuccessful()) {
                    callback.onSuccess(response.body());
                } else {
                    callback.onError(new HttpException(response));
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                // onFailure covers network errors, cancellation and failures to convert the body.
                callback.onError(t);
            }
        });
    }

    /**
     * Pairs the arguments as key, value, key, value: body("email", e, "password", p) gives
     * {email=e, password=p}. An odd count throws ArrayIndexOutOfBoundsException on the last key, a
     * repeated key keeps the later value, and null values are stored as null.
     */
    private static Map<String, String> body(String... keysAndValues) {
        Map<String, String> body = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            body.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return body;
    }

    /**
     * Succeeds only when the venue API accepts the stored token.
     */
    public void validateToken(final OnGetResponseCallback<Response<Void>> callback) {
        api().validateToken().enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    // The Response itself is passed on, so the caller can see the code and
                    // headers; a Void body carries nothing.
                    callback.onSuccess(response);
                } else {
                    callback.onError(new HttpException(response));
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                callback.onError(t);
            }
        });
    }

    public void loginUsingEmail(String email, String password, OnGetResponseCallback<Token> callback) {
        // Credentials go into the map as given, without trimming or checks.
        enqueue(api().loginUsingEmail(body("email", email, "password", password)), callback);
    }

    public void loginUsingSocialMedia(Constants.LoginType loginType, String socialToken, OnGetResponseCallback<Token> callback) {
        // The enum's name is sent, for example GOOGLE.
        enqueue(api().loginUsingSocialMedia(body("loginType", loginType.toString(), "token", socialToken)), callback);
    }

    public void loginAsGuest(OnGetResponseCallback<Token> callback) {
        enqueue(api().loginAsGuest(), callback);
    }

    public void createProfile(String email, String password, OnGetResponseCallback<Token> callback) {
        enqueue(api().createProfile(body("email", email, "password", password)), callback);
    }

    public void resetPassword(String email, OnGetResponseCallback<Void> callback) {
        // On success the Void callback receives null.
        enqueue(api().resetPassword(body("email", email)), callback);
    }

    public void getAddressConfigurations(OnGetResponseCallback<List<AddressConfiguration>> callback) {
        enqueue(api().getAddressConfigurations(), callback);
    }

    public void getCustomer(int customerId, OnGetResponseCallback<Customer> callback) {
        enqueue(api().getCustomer(customerId), callback);
    }

    /**
     * Messages sent between the two dates, given as "yyyy-MM-dd HH:mm:ss" in UTC.
     */
    public void getPushMessages(String fromDate, String toDate, OnGetResponseCallback<List<Message>> callback) {
        // Both dates are passed through as given; no formatting happens here.
        enqueue(api().getPushMessages(fromDate, toDate), callback);
    }

    public void getHomeElements(OnGetResponseCallback<List<HomeElements>> callback) {
        enqueue(api().getHomeElements(), callback);
    }

    public void getVouchers(OnGetResponseCallback<List<Voucher>> callback) {
        enqueue(api().getVouchers(), callback);
    }

    public void getSellablesCategories(OnGetResponseCallback<List<SellableCategory>> callback) {
        enqueue(api().getSellablesCategories(), callback);
    }

    /**
     * The sellables of a category, or all when categoryId is null.
     */
    public void getSellables(String categoryId, OnGetResponseCallback<List<Sellable>> callback) {
        enqueue(api().getSellables(categoryId), callback);
    }

    /**
     * The customer's wallet together with every event its tickets refer to.
     */
    public void getEventsAndCustomerProduct(OnGetResponseCallback<CustomerProducts> callback) {
        enqueue(api().getEventsAndCustomerProduct(), callback);
    }

    /**
     * Answers true when every line was redeemed; the venue API refuses the whole request when a
     * line asks for more than the customer holds.
     */
    public void redeemSellables(RedeemProducts redeemProducts, OnGetResponseCallback<Boolean> callback) {
        // A refusal arrives as onError with an HttpException, not as onSuccess(false).
        enqueue(api().redeemSellables(redeemProducts), callback);
    }

    /**
     * Lends one of the customer's season cards to the customer with the given e-mail.
     */
    public void lendSeasonCard(int seasonCardId, String email, OnGetResponseCallback<Void> callback) {
        // The e-mail travels in the body map under the key "email".
        enqueue(api().lendSeasonCard(seasonCardId, body("email", email)), callback);
    }

    public void reclaimSeasonCard(int seasonCardId, OnGetResponseCallback<Void> callback) {
        // Sends no body; the card id alone identifies the card.
        enqueue(api().reclaimSeasonCard(seasonCardId), callback);
    }
}
