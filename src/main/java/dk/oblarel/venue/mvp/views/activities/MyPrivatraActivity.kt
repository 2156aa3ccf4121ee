package dk.oblarel.venue.mvp.views.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import at.privatra.sdk.ui.business.BCUiSdk
import at.privatra.sdk.ui.business.models.BCUiEnvironment
import at.privatra.sdk.ui.business.models.BCUiLanguage
import at.privatra.sdk.ui.business.settings.BCUiConfig
import at.privatra.sdk.ui.features.privatra.BCUiPrivatraFragment
import com.google.firebase.crashlytics.FirebaseCrashlytics
import dk.oblarel.venue.BuildConfig
import dk.oblarel.venue.R
import dk.oblarel.venue.widget.webview.PrivatraUrlParserResult
import timber.log.Timber
import java.util.Locale

/**
 * Hosts the Privatra UI SDK fragment, configured from the extras written by newInstance.
 */
class MyPrivatraActivity : AppCompatActivity() {
    companion object {
        private const val SDK_HOST_KEY = "SDK_HOST_KEY"
        private const val APP_SCHEME_KEY = "APP_SCHEME_KEY"
        private const val PRIVATRA_URLS_KEY = "PRIVATRA_URLS_KEY"

        @JvmStatic
        fun newInstance(baseContext: Context, sdkHost: String, appScheme: String, privatraUrls: PrivatraUrlParserResult?): Intent {
            val intent = Intent(baseContext, MyPrivatraActivity::class.java)
            intent.putExtra(SDK_HOST_KEY, sdkHost)
            intent.putExtra(APP_SCHEME_KEY, appScheme)
            // The extra is only put when non-null, so the reading side gets null from an absent
            // key.
            privatraUrls?.let {
                intent.putExtra(PRIVATRA_URLS_KEY, it)
            }
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_my_privatra)
        initializeUiSdk()
    }

    private fun initializeUiSdk() {
        // Each extra is null if this activity is started without newInstance.
        val sdkHost = this.intent.getStringExtra(SDK_HOST_KEY)
        val privatraUrls = this.intent.getParcelableExtra<PrivatraUrlParserResult>(PRIVATRA_URLS_KEY)
        val appScheme = this.intent.getStringExtra(APP_SCHEME_KEY)

        Timber.d("Initializing privatra sdk")
        Timber.d("SDK host: $sdkHost")
        Timber.d("App scheme: $appScheme")

        // initialize privatra sdk
        try {
            // production for prod flavors and for the emplwa application id, sandbox otherwise
            val environment: BCUiEnvironment =
                if (BuildConfig.FLAVOR.lowercase(Locale.ROOT).contains("prod")) {
                    // Substring match, case-insensitive, so any flavor whose name contains "prod"
                    // selects PRODUCTION before the application id is looked at.
                    BCUiEnvironment.PRODUCTION
                } else {
                    if (BuildConfig.APPLICATION_ID.lowercase(Locale.ROOT).contains("emplwa")) {
                        BCUiEnvironment.PRODUCTION
                    } else {
                        BCUiEnvironment.SANDBOX
                    }
                }

            val overrideLanguages = listOf(BCUiLanguage.EN, BCUiLanguage.DE)

            val config =
                BCUiConfig(
                    urlScheme = appScheme,
                    sdkHost = sdkHost,
                    env = environment,
                    showPaymentCallToActionButtonInTopup = true,
                    supportedLanguages = overrideLanguages,
                )

            BCUiSdk.initialize(application!!, config)
        } catch (e: Exception) {
            // Every exception here is treated as a repeat initialization: it is only logged, and
            // the steps below still run.
            Timber.w("Error initializing privatra sdk - probably already initialized")
        }

        // set the sdk host explicitly as well, also when the sdk was already initialized
        try {
            // A missing host throws here; it is caught, logged and reported to Crashlytics rather
            // than ending the activity.
            BCUiSdk.setSdkHost(sdkHost!!)
        } catch (e: Exception) {
            val message = "Error setting sdk host - probably null: $sdkHost"
            Timber.e(message)
            Timber.e(e)

            FirebaseCrashlytics.getInstance().log(message)
            FirebaseCrashlytics.getInstance().recordException(e)
        }

        // update correct privatra requestCode
        if (privatraUrls != null && !privatraUrls.request.isNullOrEmpty()) {
            // set url scheme before the fragment is created and attached to the activity
            val url = "$appScheme://payment-request?code=${privatraUrls.request}"
            Timber.d("Privatra url-scheme: $url")
            BCUiSdk.setUrlScheme(url)
        }

        // onCreate runs again on recreation, and the fragment manager has then restored the SDK's
        // fragment with the user's place in it, so a new one is only attached the first time.
        if (supportFragmentManager.findFragmentById(R.id.activity_my_privatra_container) == null) {
            // create instance
            val fragment = BCUiPrivatraFragment.createInstance()

            // attach fragment
            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(R.id.activity_my_privatra_container, fragment)
            // Does not throw if state is already saved, but this commit can then be lost on restore.
            transaction.commitAllowingStateLoss()
        }
    }
}
