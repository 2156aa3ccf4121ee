package dk.oblarel.venue.mvp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import dk.oblarel.venue.R;
import dk.oblarel.venue.handlers.ServiceHandler;
import dk.oblarel.venue.handlers.TokenHandler;
import dk.oblarel.venue.handlers.VenueRestHandler;
import dk.oblarel.venue.models.rest.OnGetResponseCallback;
import dk.oblarel.venue.models.venueapi.CustomerProducts;
import dk.oblarel.venue.models.venueapi.Product;
import dk.oblarel.venue.models.venueapi.Token;
import dk.oblarel.venue.models.venueapi.config.ClubConfiguration;
import dk.oblarel.venue.mvp.views.activities.MainActivity;
import dk.oblarel.venue.mvp.views.adapters.FlowPagerAdapter;
import dk.oblarel.venue.services.configuration.ClubConfigurationService;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Runs the screens' tests against the venue API stand-in (stubs/run.sh starts it): chooses a club
 * and logs a customer in the way the app does, and waits for the stand-in's answers.
 */
public final class VenueStandIn {

    private VenueStandIn() {
    }

    /**
     * Runs the main looper until the condition holds; answers from the stand-in arrive on it.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no answer from the venue API stand-in");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * One venue API call, answered.
     */
    public static <T> T call(Consumer<OnGetResponseCallback<T>> request) {
        final AtomicReference<Object> answer = new AtomicReference<>();
        request.accept(new OnGetResponseCallback<T>() {
            @Override
            public void onSuccess(T object) {
                answer.set(object == null ? "" : object);
            }

            @Override
            public void onError(Throwable e) {
                answer.set(e);
            }
        });
        waitFor(() -> answer.get() != null);
        if (answer.get() instanceof Throwable) {
            throw new AssertionError((Throwable) answer.get());
        }
        @SuppressWarnings("unchecked")
        T result = answer.get() instanceof String && ((String) answer.get()).isEmpty() ? null : (T) answer.get();
        return result;
    }

    /**
     * Chooses the club and logs the customer in, as the club selector and the login screen do.
     */
    public static Token logIn(Context context, String venueId, String email, String password) {
        List<ClubConfiguration> clubs = call(cb -> VenueRestHandler.getInstance(context).doGetClubConfigurations(context, cb));
        ClubConfigurationService.Companion.setConfigurations(context, clubs);
        ClubConfigurationService.Companion.setSelectedClub(context, venueId);
        VenueRestHandler.getInstance(context).updateSelectedClub(ClubConfigurationService.getSelectedClub(context));
        Token token = call(cb -> ServiceHandler.getInstance(context).loginUsingEmail(email, password, cb));
        TokenHandler.Companion.instance(context).setJwtToken(token);
        VenueRestHandler.getInstance(context).setmAuthorizationToken(token.getToken());
        return token;
    }

    public static CustomerProducts wallet(Context context) {
        return call(cb -> ServiceHandler.getInstance(context).getEventsAndCustomerProduct(cb));
    }

    /**
     * How many of the product the stand-in holds for the logged-in customer.
     */
    public static int quantity(Context context, int productId) {
        for (Product product : wallet(context).getProducts()) {
            if (product.getId() == productId) {
                return product.getQuantity();
            }
        }
        return 0;
    }

    /**
     * The first view under root whose text is the given text, or null.
     */
    public static View findText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The row of a list that holds the view.
     */
    public static View rowOf(View view) {
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /**
     * Drags the slider's thumb from its start to its end and lets go.
     */
    public static void slide(View slider) {
        waitFor(() -> slider.getWidth() > 0);
        float y = slider.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        float[] xs = {1, slider.getWidth() / 2f, slider.getWidth()};
        slider.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, xs[0], y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, xs[1], y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, xs[2], y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(time, time + 30, MotionEvent.ACTION_UP, xs[2], y, 0));
    }

    /**
     * The view of the main screen's tab at the index.
     */
    public static View tab(MainActivity activity, int index) {
        ViewPager pager = activity.findViewById(R.id.pager);
        return ((FlowPagerAdapter<?>) pager.getAdapter()).getItem(index).requireView();
    }
}
