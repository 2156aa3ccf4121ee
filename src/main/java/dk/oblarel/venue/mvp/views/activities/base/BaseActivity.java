package dk.oblarel.venue.mvp.views.activities.base;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import dk.oblarel.venue.handlers.GoogleAnalyticsHandler;
import dk.oblarel.venue.handlers.ServiceHandler;

/**
 * Base of the app's screens with a presenter. The presenter is made in onCreate, the parent
 * layout is found as soon as the content view is set, and the screen is reported to analytics
 * each time it is shown.
 *
 * @param <P> the presenter operations of the screen
 */
public abstract class BaseActivity<P> extends AppCompatActivity {

    protected P mPresenter;
    protected View mLayoutView;
    protected GoogleAnalyticsHandler mAnalytics;
    protected ServiceHandler mServiceHandler;

    protected abstract void initializePresenter();

    protected abstract void reinitializePresenter();

    protected abstract void defineParentLayout();

    protected abstract void sendToGoogleAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mServiceHandler = ServiceHandler.getInstance(this);
        mAnalytics = new GoogleAnalyticsHandler(this);
        initializePresenter();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        defineParentLayout();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        reinitializePresenter();
    }

    @Override
    protected void onResume() {
        super.onResume();
        sendToGoogleAnalytics();
    }

    public View getLayoutView() {
        return mLayoutView;
    }

    /**
     * Holds the enter transition until the screen has bound its views.
     */
    protected void initActivityTransitions() {
        supportPostponeEnterTransition();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
