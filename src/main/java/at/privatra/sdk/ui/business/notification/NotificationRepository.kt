package at.privatra.sdk.ui.business.notification

import android.content.Context
import at.privatra.sdk.ui.features.pin.BCUiPinViewEvent
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable

/**
 * Whether the PIN screen is shown to verify the user.
 */
enum class BCUiPinHandlingMode {
    VERIFY,
    NO_VERIFICATION
}

/**
 * Tracking events posted on the SDK's event bus.
 */
sealed class BCUiTrackingEvent

object BCUiTrackingEventOnOnboardingStarted : BCUiTrackingEvent()

object BCUiTrackingEventOnWalletGenerated : BCUiTrackingEvent()

/**
 * The SDK's event bus: screens post events, view models and repositories observe them.
 */
internal interface NotificationRepository {
    val events: Observable<Any>
    val pinViewEvent: Observable<BCUiPinViewEvent>

    fun post(event: Any)
}

internal class NotificationRepositoryImpl(context: Context) : NotificationRepository {
    private val relay = PublishRelay.create<Any>().toSerialized()

    override val events: Observable<Any> = relay
    override val pinViewEvent: Observable<BCUiPinViewEvent> = relay.ofType(BCUiPinViewEvent::class.java)

    override fun post(event: Any) = relay.accept(event)
}
