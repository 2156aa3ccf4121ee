/*
 * Walks the app screen by screen under Robolectric, starting at SplashActivity, printing each
 * screen's visible texts, fields and buttons and acting on the club grid and the login form. Each
 * pass of start waits on the main looper through waitFor, prints the screen through show and
 * print, then builds the activity named by the intent that screen started. It stops after ten
 * screens, on a timeout, or when a screen starts nothing.
 */
package dk.oblarel.venue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dk.oblarel.venue.mvp.clubselector.ClubSelectorActivity;
import dk.oblarel.venue.mvp.views.activities.LoginActivity;
import dk.oblarel.venue.mvp.views.activities.SplashActivity;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host here (not a test: left out of the test runs by
 * name). Launches SplashActivity and follows the screens it reaches, printing what each shows; on
 * the club grid it taps the club -Dvenue.club (position, default 0), on the login screen it logs
 * in with -Dvenue.email / -Dvenue.password (default: the venue API stand-in's user).
 * Run with the stand-ins up: bash stubs/run.sh mvn -B -q test -pl app -am -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * Drains the main looper before each check, so callbacks posted by network answers run before
     * the condition is read; returns false once the deadline passes without it holding.
     */
    private static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    private static void print(View view, String indent) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof RecyclerView) {
            // Lays the list out on a 1080 by 1920 area so it binds rows and has children to print;
            // this also gives the club grid view holders before start taps one.
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 1080, 1920);
        }
        // EditText and Button are both TextViews, so they are tested first; a plain text view with
        // empty text prints nothing.
        if (view instanceof EditText) {
            System.out.println(indent + "field \"" + ((EditText) view).getHint() + "\": " + ((EditText) view).getText());
        } else if (view instanceof Button) {
            System.out.println(indent + "[" + ((Button) view).getText() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            String inner = view instanceof RecyclerView ? indent + "  cell: " : indent;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), inner);
            }
        }
    }

    private static void show(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        if (activity.getWindow() != null) {
            print(activity.getWindow().getDecorView(), "   ");
        }
    }

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (int screen = 0; screen < 10; screen++) {
            final Activity current = activity;
            // One-element array so the lambda below can store the intent; getNextStartedActivity
            // takes the intent off the shadow's queue, so the first one seen must be kept rather
            // than asked for again.
            final Intent[] next = new Intent[1];
            BooleanSupplier navigated = () -> (next[0] = shadowOf(current).getNextStartedActivity()) != null;
            if (current instanceof ClubSelectorActivity) {
                RecyclerView grid = current.findViewById(R.id.activity_club_selector_recyclerview);
                // Ends when the selector moves on by itself or shows more than one club with its
                // title visible; a single-item grid never counts, so that case ends only through
                // navigation.
                if (!waitFor(() -> navigated.getAsBoolean()
                        || (grid.getAdapter() != null && grid.getAdapter().getItemCount() > 1
                        && current.findViewById(R.id.activity_club_selector_title).getVisibility() == View.VISIBLE), 15_000)) {
                    show(current);
                    System.out.println("   (no club configurations arrived)");
                    return;
                }
                show(current);
                // Taps only when the selector has not already started the next screen.
                if (next[0] == null) {
                    int club = Integer.getInteger("venue.club", 0);
                    System.out.println("   -> taps club " + club);
                    grid.findViewHolderForAdapterPosition(club).itemView.performClick();
                }
            } else if (current instanceof LoginActivity) {
                // Runs the main looper for half a second before the fields are filled.
                waitFor(() -> false, 500);
                ((EditText) current.findViewById(R.id.login_email)).setText(System.getProperty("venue.email", "fan@oblarel.test"));
                ((EditText) current.findViewById(R.id.login_password)).setText(System.getProperty("venue.password", "goal2026"));
                show(current);
                System.out.println("   -> taps [" + ((Button) current.findViewById(R.id.login_button)).getText() + "]");
                current.findViewById(R.id.login_button).performClick();
            } else {
                // Other screens get up to three seconds to start finishing before they are
                // printed; a timeout here is not an error.
                waitFor(() -> current.isFinishing(), 3_000);
                show(current);
            }
            // A screen that already started something skips this wait; after a failed login the
            // login screen is printed again to show what it displays then.
            if (next[0] == null && !waitFor(navigated, 15_000)) {
                if (current instanceof LoginActivity) {
                    show(current);
                }
                System.out.println("   (stays on " + current.getClass().getSimpleName() + ")");
                return;
            }
            System.out.println("   -> opens " + next[0].getComponent().getShortClassName() + " " + next[0].getExtras());
            // The started intent itself is passed on, so its extras reach the next activity; the
            // class is loaded by the name in the intent's component.
            activity = Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName())
                    .asSubclass(Activity.class), next[0]).setup().get();
        }
    }
}
