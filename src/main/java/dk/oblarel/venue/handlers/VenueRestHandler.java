/*
 * Holds one Retrofit VenueApi for the selected club, and builds a separate one for the
 * configuration address on each doGetClubConfigurations call. The constructor loads the saved
 * token from TokenHandler and the selected club from ClubConfigurationService, and
 * updateSelectedClub rebuilds mApi for a club's host. Every client from create() reads
 * mAuthorizationToken and mVenueId at send time, so setmAuthorizationToken and updateSelectedClub
 * change the headers of later requests without building a new client. Enqueued Call callbacks are
 * posted to the main thread.
 */
package dk.oblarel.venue.handlers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import dk.oblarel.venue.R;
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
import dk.oblarel.venue.models.venueapi.WebContent;
import dk.oblarel.venue.models.venueapi.config.ClubConfiguration;
import dk.oblarel.venue.services.configuration.ClubConfigurationService;
import dk.oblarel.venue.services.webcontent.WebContentLabel;

import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The Retrofit client of the venue API. Club configurations come from the address in the setting
 * R.string.venue_api_config_url; every other call goes to the selected club's host, with the
 * authorization token and the club's venue id as headers.
 */
public class VenueRestHandler {
    /**
     * The one shared handler, replaced when getInstance is given a different application context.
     */
    private static VenueRestHandler instance;
    private final Context mContext;
    private final String mConfigurationUrl;
    /**
     * Null until a token is loaded or set; while it is null, requests carry no Authorization
     * header.
     */
    private String mAuthorizationToken;
    /**
     * Set only by updateSelectedClub; while it is null, requests carry no VenueId header.
     */
    private String mVenueId;
    /**
     * Null when no club was selected at construction and updateSelectedClub has not run yet;
     * getApi() and doGetWebcontent need a selected club first, as they use this field.
     */
    private VenueApi mApi;

    private VenueRestHandler(Context context) {
        mContext = context;
        // Retrofit's baseUrl rejects an address that does not end in '/', so this value and each
        // club host must end with one.
        mConfigurationUrl = context.getString(R.string.venue_api_config_url);
        // Loads the token from an earlier login, so requests are authorized again right after a
        // restart.
        Token token = TokenHandler.Companion.instance(context).getJwtToken();
        mAuthorizationToken = token != null ? token.getToken() : null;
        // Restores the club chosen earlier; with none, mApi and mVenueId stay null.
        ClubConfiguration club = ClubConfigurationService.getSelectedClub(context);
        if (club != null) {
            updateSelectedClub(club);
        }
    }

    public static synchronized VenueRestHandler getInstance(Context context) {
        Context app = context.getApplicationContext();
        // Compares by identity; a different application context gets a fresh handler, rebuilt from
        // the saved token and club.
        if (instance == null || instance.mContext != app) {
            instance = new VenueRestHandler(app);
        }
        return instance;
    }

    /**
     * Only changes the header of later requests; the token saved in TokenHandler stays as it was.
     */
    public void setmAuthorizationToken(String authorizationToken) {
        mAuthorizationToken = authorizationToken;
    }

    /**
     * Sends every later call to the club's host.
     */
    public void updateSelectedClub(ClubConfiguration club) {
        mVenueId = club.getVenueId();
        // A Retrofit base URL is fixed once built, so a new client replaces the old one; Call
        // objects already made from the old mApi still go to the old host.
        mApi = create(club.getHost());
    }

    public VenueApi getApi() {
        return mApi;
    }

    public void doGetClubConfigurations(Context context, OnGetResponseCallback<List<ClubConfiguration>> callback) {
        // Built on every call, so it works before any club is selected; a VenueId header is still
        // added if a club is set.
        ServiceHandler.enqueue(create(mConfigurationUrl).getClubConfigurations(), callback);
    }

    public Observable<Response<WebContent>> doGetWebcontent(WebContentLabel label) {
        // The enum constant's declared name is the {label} path segment; the Observable sends
        // nothing until it is subscribed.
        return mApi.getWebContent(label.name());
    }

    private VenueApi create(String baseUrl) {
        // The lambda reads the fields when each request goes out, not when the client is built.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            Request.Builder request = chain.request().newBuilder();
            if (mAuthorizationToken != null) {
                // header() replaces any earlier value of the same name on the request.
                request.header("Authorization", "Bearer " + mAuthorizationToken);
            }
            if (mVenueId != null) {
                request.header("VenueId", mVenueId);
            }
            return chain.proceed(request.build());
        }).build();
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(VenueApi.class);
    }

    /**
     * Paths have no leading '/', so they are appended to the path of the base URL instead of
     * replacing it. Map bodies are sent by Gson as flat JSON objects: a map from key k to value v
     * becomes {"k":"v"}.
     */
    public interface VenueApi {
        @GET("api/clubconfigurations")
        Call<List<ClubConfiguration>> getClubConfigurations();

        @GET("api/webcontent/{label}")
        Observable<Response<WebContent>> getWebContent(@Path("label") String label);

        @GET("api/token/validate")
        Call<Void> validateToken();

        @POST("api/login/email")
        Call<Token> loginUsingEmail(@Body Map<String, String> credentials);

        @POST("api/login/social")
        Call<Token> loginUsingSocialMedia(@Body Map<String, String> socialLogin);

        @POST("api/login/guest")
        Call<Token> loginAsGuest();

        @POST("api/profile")
        Call<Token> createProfile(@Body Map<String, String> profile);

        @POST("api/password/reset")
        Call<Void> resetPassword(@Body Map<String, String> email);

        @GET("api/addressconfigurations")
        Call<List<AddressConfiguration>> getAddressConfigurations();

        @GET("api/customers/{id}")
        Call<Customer> getCustomer(@Path("id") int customerId);

        /**
         * Both bounds are sent as given; a null argument leaves that query parameter out.
         */
        @GET("api/messages")
        Call<List<Message>> getPushMessages(@Query("from") String fromDate, @Query("to") String toDate);

        @GET("api/homeelements")
        Call<List<HomeElements>> getHomeElements();

        @GET("api/vouchers")
        Call<List<Voucher>> getVouchers();

        @GET("api/sellablecategories")
        Call<List<SellableCategory>> getSellablesCategories();

        /**
         * A null categoryId leaves the parameter out.
         */
        @GET("api/sellables")
        Call<List<Sellable>> getSellables(@Query("categoryId") String categoryId);

        @GET("api/wallet")
        Call<CustomerProducts> getEventsAndCustomerProduct();

        @POST("api/redeem")
        Call<Boolean> redeemSellables(@Body RedeemProducts redeemProducts);

        @POST("api/seasoncards/{id}/lend")
        Call<Void> lendSeasonCard(@Path("id") int seasonCardId, @Body Map<String, String> email);

        @POST("api/seasoncards/{id}/reclaim")
        Call<Void> reclaimSeasonCard(@Path("id") int seasonCardId);
    }
}
