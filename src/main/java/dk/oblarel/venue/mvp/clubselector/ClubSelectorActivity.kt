/*
 * Loads club configurations each time the screen resumes, stores them, and then either picks the
 * only club automatically, shows a two-column grid of clubs, or fetches again after a pause while
 * none are stored. Picking a club moves the stored selection between push unsubscribe and
 * subscribe calls and passes the club to the REST handler. It then requests three web content
 * pages together, stores them, and navigates whether or not they arrived. Navigation opens login
 * when there is no token or no stored club; otherwise it validates the token and opens the main
 * screen on success or login on failure. A notification title and body from the launch intent are
 * carried into the next screen.
 */
package dk.oblarel.venue.mvp.clubselector

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dk.oblarel.venue.R
import dk.oblarel.venue.generel.Constants
import dk.oblarel.venue.handlers.ServiceHandler
import dk.oblarel.venue.handlers.SettingsHandler
import dk.oblarel.venue.handlers.TokenHandler
import dk.oblarel.venue.handlers.VenueRestHandler
import dk.oblarel.venue.models.rest.OnGetResponseCallback
import dk.oblarel.venue.models.venueapi.WebContent
import dk.oblarel.venue.models.venueapi.WebContentContainer
import dk.oblarel.venue.models.venueapi.config.ClubConfiguration
import dk.oblarel.venue.mvp.views.activities.LoginActivity
import dk.oblarel.venue.mvp.views.activities.MainActivity
import dk.oblarel.venue.services.PushNotificationHelper
import dk.oblarel.venue.services.configuration.ClubConfigurationService
import dk.oblarel.venue.services.webcontent.WebContentLabel
import dk.oblarel.venue.services.webcontent.WebContentService
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import retrofit2.Response
import timber.log.Timber

class ClubSelectorActivity : AppCompatActivity() {
    companion object {
        /**
         * Delay before fetching again while no configuration is stored.
         */
        private const val RETRY_DELAY_MILLIS = 5000L
    }

    /**
     * Assigned in prepareUi from onCreate, so it is set before onResume and onPause use it.
     */
    private lateinit var mRecycler: RecyclerView
    private var mLoading: ProgressBar? = null
    /**
     * Set only from non-blank intent extras. It is forwarded to the main screen only when the body
     * is also set, but always to login, even as null.
     */
    private var mNotificationTitle: String? = null
    private var mNotificationBody: String? = null
    /**
     * One shared instance, so removeCallbacks can cancel exactly the retry that postDelayed
     * queued.
     */
    private val mRetryUpdate = Runnable { updateClubConfigurations() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A blank extra is treated like a missing one and leaves the field null.
        val notificationTitle: String? = intent.getStringExtra("NOTIFICATION_TITLE")

        if (notificationTitle != null && notificationTitle.isNotBlank()) {
            mNotificationTitle = notificationTitle
        }
        val notificationBody: String? = intent.getStringExtra("NOTIFICATION_BODY")

        if (notificationBody != null && notificationBody.isNotBlank()) {
            mNotificationBody = notificationBody
        }

        setContentView(R.layout.activity_club_selector)

        prepareUi()
    }

    override fun onResume() {
        super.onResume()

        // Counts the configurations stored before this fetch. With more or fewer than one, the
        // stored list is shown at once and then refreshed; with exactly one, the grid is skipped,
        // because the fetch result decides.
        if (ClubConfigurationService.getConfigurations(this).size == 1) {
            updateClubConfigurations()
        } else {
            prepareRecyclerView()
            setClubSelectorAdapter()
            updateClubConfigurations()
        }

        prepareUi()
        prepareRecyclerView()

        // When opened from a notification, the stored club is reselected. A single configuration
        // is already selected and navigated to by updateClubConfigurations; the selector stays
        // open for a multi-club user, who can return to it.
        if (SettingsHandler.getBooleanConfig(this, "NOTIFICATION_OPENED")) {
            val selectedClub = ClubConfigurationService.getSelectedClub(this)
            val configurations = ClubConfigurationService.getConfigurations(this)

            if (selectedClub != null && configurations.size != 1) {
                mClubSelectorListener.clubSelected(selectedClub, false)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Cancels a queued retry so no fetch starts while the screen is paused.
        mRecycler.removeCallbacks(mRetryUpdate)
    }

    private fun prepareUi() {
        mLoading = findViewById(R.id.activity_club_selector_loading_progressbar)
        mRecycler = findViewById(R.id.activity_club_selector_recyclerview)
    }

    private fun updateClubConfigurations() {
        // The spinner stays visible until the multi-club branch hides it, or until the screen is
        // left.
        runOnUiThread { mLoading?.setVisibility(View.VISIBLE) }
        VenueRestHandler.getInstance(this)
            .doGetClubConfigurations(this,
                object : OnGetResponseCallback<List<ClubConfiguration>> {
                    // Only a successful fetch replaces the stored list. An error falls through to
                    // the same handling with whatever was stored before, so a failed request can
                    // still use an earlier list.
                    override fun onSuccess(data: List<ClubConfiguration>) {
                        ClubConfigurationService.setConfigurations(
                            this@ClubSelectorActivity,
                            data
                        )
                        handleUpdatedConfigurations()
                    }

                    override fun onError(error: Throwable?) {
                        handleUpdatedConfigurations()
                    }
                })
    }

    private fun handleUpdatedConfigurations() {
        val configurations = ClubConfigurationService.getConfigurations(this)

        if (configurations.size == 0) {
            // An empty list triggers another fetch after a pause, so this keeps requesting while
            // the selector is shown until at least one configuration is stored, including after
            // failed requests. onPause drops a pending fetch, and onResume fetches again.
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                mRecycler.removeCallbacks(mRetryUpdate)
                mRecycler.postDelayed(mRetryUpdate, RETRY_DELAY_MILLIS)
            }
        } else if (configurations.size == 1) {
            // One club is stored as selected and opened, and doFinishActivity is true, so the
            // selector closes after navigating.
            val club = configurations[0]
            ClubConfigurationService.setSelectedClub(this, club.venueId)
            mClubSelectorListener.clubSelected(club, true)
        } else {
            // Two or more clubs: the spinner is hidden, the title is shown, and the grid is
            // rebuilt from the stored list.
            runOnUiThread {
                mLoading?.visibility = View.GONE
                findViewById<View>(R.id.activity_club_selector_title)?.visibility = View.VISIBLE
            }

            setClubSelectorAdapter()
        }
    }

    private fun setClubSelectorAdapter() {
        // Built from the stored configurations, which handleUpdatedConfigurations has just
        // refreshed on success.
        val adapter = ClubSelectorAdapter(
            this,
            ClubConfigurationService.getConfigurations(this),
            mClubSelectorListener
        )

        runOnUiThread {
            mRecycler.adapter = adapter
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Shared by adapter taps, the notification path in onResume and the single-club case, so every
     * selection takes the same steps.
     */
    private val mClubSelectorListener = object : ClubSelectorAdapter.ClubSelectorAdapterListener {
        override fun clubSelected(club: ClubConfiguration, doFinishActivity: Boolean) {
            // Changing the stored club sits between the unsubscribe and subscribe calls.
            PushNotificationHelper.unsubscribe(this@ClubSelectorActivity)
            ClubConfigurationService.setSelectedClub(this@ClubSelectorActivity, club.venueId)
            PushNotificationHelper.subscribe(this@ClubSelectorActivity)
            VenueRestHandler.getInstance(applicationContext).updateSelectedClub(club)
            getWebContent(doFinishActivity)
        }
    }

    private fun getWebContent(doFinishActivity: Boolean) {
        // Each label gets its own request, and all three are combined below.
        val impressumResponse =
            VenueRestHandler.getInstance(applicationContext).doGetWebcontent(WebContentLabel.Impressum)
        val aboutResponse =
            VenueRestHandler.getInstance(applicationContext).doGetWebcontent(WebContentLabel.AboutApp)
        val termsResponse =
            VenueRestHandler.getInstance(applicationContext).doGetWebcontent(WebContentLabel.Terms)

        try {
            // zip waits until all three requests emit, then builds one container. If a body is
            // null, the cast throws inside the zipper, and the error reaches onError below.
            val observable = Observable.zip(
                impressumResponse,
                aboutResponse,
                termsResponse,
            ) { impressum: Response<*>, aboutApp: Response<*>, terms: Response<*> ->
                WebContentContainer(
                    impressum.body() as WebContent,
                    aboutApp.body() as WebContent,
                    terms.body() as WebContent,
                )
            }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError { error -> Timber.w(error) }
            // Navigation runs from both onError and onComplete, so it happens once whether or not
            // the content was stored; onNext only stores it.
            observable.subscribeWith(object : DisposableObserver<WebContentContainer>() {
                override fun onNext(webContentContainer: WebContentContainer) {
                    WebContentService.setWebContent(applicationContext, webContentContainer)
                }

                override fun onError(e: Throwable) {
                    navigateToSelectedClub(doFinishActivity)
                }

                override fun onComplete() {
                    navigateToSelectedClub(doFinishActivity)
                }
            })
        } catch (exception: Exception) {
            Timber.w(exception)
            navigateToSelectedClub(doFinishActivity)
        }
    }

    private fun navigateToSelectedClub(doFinishActivity: Boolean) {
        val selectedClub = ClubConfigurationService.getSelectedClub(applicationContext)

        // Without a token or a selected club there is nothing to validate, so login opens
        // directly.
        if (TokenHandler.instance(applicationContext).jwtToken == null || selectedClub == null) {
            goToLoginActivity()

            if (doFinishActivity) {
                finish()
            }
        } else {
            // The validation result alone decides between the main screen and login, and both
            // paths honour doFinishActivity.
            ServiceHandler.getInstance(application).validateToken(object :
                OnGetResponseCallback<Response<Void>> {
                override fun onSuccess(response: Response<Void>) {
                    onContinueToMain()

                    if (doFinishActivity) {
                        finish()
                    }
                }

                override fun onError(error: Throwable) {
                    goToLoginActivity()

                    if (doFinishActivity) {
                        finish()
                    }
                }
            })

        }
    }

    private fun onContinueToMain() {
        val intent = Intent(this, MainActivity::class.java)
        // Tells the main screen the session comes from an existing token.
        intent.putExtra("LOGIN_TYPE", Constants.LoginType.TOKEN.toString())
        // Both notification fields must be present, and the body travels under the
        // NOTIFICATION_MESSAGE key.
        if (mNotificationTitle != null && mNotificationBody != null) {
            intent.putExtra("NOTIFICATION_TITLE", mNotificationTitle)
            intent.putExtra("NOTIFICATION_MESSAGE", mNotificationBody)
        }
        startActivity(intent)
    }

    private fun goToLoginActivity() {
        val intent = Intent(this, LoginActivity::class.java)
        // Passed even when null, and under the same keys the main screen uses.
        intent.putExtra("NOTIFICATION_TITLE", mNotificationTitle)
        intent.putExtra("NOTIFICATION_MESSAGE", mNotificationBody)
        startActivity(intent)
    }

    private fun prepareRecyclerView() {
        // Two columns for the club grid. It is set again on every resume.
        mRecycler.layoutManager = GridLayoutManager(this, 2)
    }
}
