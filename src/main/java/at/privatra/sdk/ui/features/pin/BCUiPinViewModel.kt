/*
 * Drives the pin screen: it decides whether the user sets up a new pin, verifies an existing one
 * or changes it, and turns each entered code into repository calls, dialogs and notifications. The
 * screen model in use travels through a BehaviorRelay, and bindPinViewModel wires each pushed
 * value's success and settings streams to onPinEntered and onSettingsButtonClicked. State such as
 * changingPin, verifiedOldPin and the weak activity reference is shared by these paths, so
 * initialize must run before a pin is entered or biometrics are tried. Setup, change and verify
 * failures end in showError, whose dialog action either ends the change flow or rebuilds the
 * screen model.
 */
package at.privatra.sdk.ui.features.pin

import android.app.Application
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import at.privatra.sdk.token.BCSdkState
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.models.BCUiDialogModel
import at.privatra.sdk.ui.business.models.BCUiEnvironment
import at.privatra.sdk.ui.business.models.BCUiNetworkError
import at.privatra.sdk.ui.business.models.PinLength
import at.privatra.sdk.ui.business.models.PinViewConfig
import at.privatra.sdk.ui.business.notification.BCUiTrackingEventOnWalletGenerated
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.pin.PinRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.business.user.UserRepository
import at.privatra.sdk.ui.features.webview.BCUiWebViewEventOnAllowResume
import at.privatra.sdk.ui.presentation.extensions.getCustomString
import at.privatra.sdk.ui.presentation.extensions.toDialogModel
import at.privatra.sdk.ui.presentation.viewservices.ViewRequest
import at.privatra.sdk.ui.presentation.viewservices.ViewRequestImpl
import at.privatra.sdk.ui.presentation.viewservices.message.DialogRequest
import at.privatra.sdk.ui.presentation.viewservices.message.MessageRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.progress.ProgressService
import at.privatra.sdk.ui.utils.coroutines.runWithProgress
import at.privatra.sdk.ui.utils.rx.subscribeIO
import com.jakewharton.rxrelay2.BehaviorRelay
import io.reactivex.disposables.CompositeDisposable
import java.lang.ref.WeakReference
import kotlinx.coroutines.launch
import timber.log.Timber

internal class BCUiPinViewModel(
    context: Application,
    pinRepository: PinRepository,
    notificationRepository: NotificationRepository,
    cardRepository: CardRepository,
    userRepository: UserRepository,
    settingsRepository: SettingsRepository
) : ViewModel() {

    /**
     * Set by initialize. It selects the change flow in onPinEntered, turns off biometrics in
     * createPinVerifyViewModel, and makes the error dialog post a pin-changed event instead of
     * rebuilding the screen.
     */
    internal var changingPin = false
    /**
     * Old pin passed to changePin in the change flow. It is cleared after a successful change, and
     * a null value makes the setup step throw an IllegalStateException, which is shown through
     * showError.
     */
    internal var verifiedOldPin: ByteArray? = null
    internal var biometricsEnabled: Boolean = false
    private var showPinInfoButton = false
    /**
     * Weak so the view model does not keep the activity alive. Biometric unlock and pin reset do
     * nothing once the activity is gone.
     */
    private var activityRef: WeakReference<FragmentActivity>? = null
    var progressService: ProgressService? = null

    internal val application = context
    internal val pinRepository = pinRepository
    internal val notificationRepository = notificationRepository
    internal val cardRepository = cardRepository
    private val userRepository = userRepository
    private val settingsRepository = settingsRepository

    /**
     * Holds the subscriptions made in init, which last until onCleared.
     */
    private val disposables = CompositeDisposable()

    /** The subscriptions to the pin view model on screen, ended when another one replaces it. */
    private val pinViewModelDisposables = CompositeDisposable()

    internal val navigationRequestImpl: ViewRequestImpl<NavigationRequest> = ViewRequestImpl()
    val navigationRequest : ViewRequest<NavigationRequest> = navigationRequestImpl

    internal val messageRequestImpl: ViewRequestImpl<MessageRequest> = ViewRequestImpl()
    val messageRequest : ViewRequest<MessageRequest> = messageRequestImpl

    /**
     * Has no initial value, so nothing is bound until initialize pushes the first screen model.
     * Because it is a BehaviorRelay, a late subscriber still receives the latest model.
     */
    private val pinViewModelRelay: BehaviorRelay<PinViewModel> = BehaviorRelay.create()
    /**
     * Starts as true. initialize sets it from the user's pin verification setting, a pin setup
     * hides it while the setup runs, and the error dialog's action shows it again.
     */
    private val visibilityRelay: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(true)
    private val settingsVisibleRelay: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(true)

    /**
     * Computed once at construction, so a later change to the config does not update it.
     */
    val environmentHintVisible: Boolean =
        settingsRepository.config.sdkEnvironment != BCUiEnvironment.PRODUCTION

    val pinViewModel: BehaviorRelay<PinViewModel> get() = pinViewModelRelay

    /** A fresh setup screen, as the change flow shows it after the old pin was verified. */
    internal val pinSetupViewModel: PinSetupViewModel
        get() = PinSetupViewModel(showPinInfoButton, settingsRepository.config.enableTransparentBackground)
    val settingsVisible: BehaviorRelay<Boolean> get() = settingsVisibleRelay
    val visibility: BehaviorRelay<Boolean> get() = visibilityRelay

    /**
     * All three subscriptions go into disposables. A pin reset re-runs initialize with its default
     * arguments.
     */
    init {
        // pause plugin webview
        notificationRepository.post(BCUiWebViewEventOnAllowResume(false))

        // pin view model
        disposables.add(pinViewModelRelay.subscribeIO { bindPinViewModel(it) })

        // pin view model events
        disposables.add(notificationRepository.pinViewEvent.subscribeIO { onPinViewEvent(it) })

        // on pin reset action
        disposables.add(pinRepository.didReset.subscribeIO { onPinReset() })
    }

    /**
     * Initialize the view model with the desired config
     *
     * @param changePin true if the pin should be changed, false otherwise
     * @param showPinInfoButton true if pin info button should be shown in pin setup view, false otherwise
     * @param activity the FragmentActivity
     */
    fun initialize(
        changePin: Boolean = false,
        useBiometrics: Boolean = false,
        showPinInfoButton: Boolean = false,
        activity: FragmentActivity) {

        // The view is visible only when pin verification is enabled for the user.
        visibilityRelay.accept(userRepository.getPinVerificationEnabled())

        // blockingFirst blocks the calling thread until isLocked emits. Settings are offered only
        // on a locked screen outside the change flow: locked with changePin false gives true, and
        // every other pair gives false.
        val isLocked = pinRepository.isLocked().blockingFirst()
        settingsVisibleRelay.accept(isLocked && !changePin)

        this.changingPin = changePin
        this.biometricsEnabled = useBiometrics
        this.showPinInfoButton = showPinInfoButton
        // Must be assigned before the when below, because unlockWithBiometrics returns at once
        // when no activity is set.
        this.activityRef = WeakReference(activity)

        when {
            changePin -> {
                // Throws an IllegalStateException before any screen model is pushed, so a failed
                // check leaves the relay unchanged.
                check(pinRepository.getSdkState() == BCSdkState.SDK_REGISTERED) { "SdkState must be SDK_REGISTERED, otherwise the pin cannot be changed." }

                val pinViewModel = createPinVerifyViewModel()
                this.pinViewModelRelay.accept(pinViewModel)
            }
            else -> {
                // A new SDK gets the setup screen. A registered SDK gets the verify screen, with a
                // biometric prompt started first when the repository has biometrics enabled.
                val pinViewModel = when (pinRepository.getSdkState()) {
                    BCSdkState.SDK_NEW -> {
                        PinSetupViewModel(
                            this.showPinInfoButton,
                            settingsRepository.config.enableTransparentBackground)
                    }
                    BCSdkState.SDK_REGISTERED -> {
                        // The unlock runs in a coroutine, so the verify screen below is still
                        // pushed and stays as the fallback if the biometric unlock fails.
                        if (pinRepository.getUseBiometrics()) {
                            unlockWithBiometrics()
                        }
                        createPinVerifyViewModel()
                    }
                }

                this.pinViewModelRelay.accept(pinViewModel)
            }
        }
    }

    /**
     * Uses dispose rather than clear because the view model is ending, and both containers are
     * released.
     */
    override fun onCleared() {
        disposables.dispose()
        pinViewModelDisposables.dispose()
        super.onCleared()
    }

    /**
     * The subscriptions to the view model this one replaces end here, so only the one on screen
     * stays bound.
     */
    private fun bindPinViewModel(viewModel: PinViewModel) {
        // clear disposes the previous model's subscriptions but keeps the container usable for the
        // two added next, whereas dispose would end it for good.
        pinViewModelDisposables.clear()
        pinViewModelDisposables.add(viewModel.success.subscribeIO { onPinEntered(viewModel, it) })
        pinViewModelDisposables.add(viewModel.onSettingsButtonClicked.subscribeIO { onSettingsButtonClicked(it) })
    }

    /**
     * Biometrics are offered only outside the change flow. For example, changingPin true with
     * repository biometrics enabled still gives false.
     */
    private fun createPinVerifyViewModel(): PinVerifyViewModel {
        return PinVerifyViewModel(
            PinViewConfig(
                PinLength.initialize(pinRepository.getPinLength()),
                !changingPin && pinRepository.getUseBiometrics(),
                pinRepository.getNumberOfMaxUnlockAttempts()),
            settingsRepository.config.enableTransparentBackground)
    }

    /**
     * A verify screen sends the code to verifyPinCode. A setup screen in the change flow calls
     * changePin with the verified old pin; otherwise it offers biometrics when they are available
     * and sets up the pin directly when they are not.
     */
    private fun onPinEntered(viewModel: PinViewModel, pinCode: ByteArray) {
        when (viewModel) {
            is PinVerifyViewModel -> {
                verifyPinCode(pinCode)
            }
            is PinSetupViewModel -> {
                // Hidden before any branch runs; showError's retry action makes it visible again.
                visibilityRelay.accept(false)

                if (changingPin) {
                    viewModelScope.launch {
                        runWithProgress(
                            this,
                            progressService?.progressVisible) {

                            // A false result and a thrown exception both end in showError. The
                            // false case passes null because there is no exception.
                            try {
                                val oldPin = verifiedOldPin
                                    ?: throw IllegalStateException(
                                        "Change pin code failed: Old pin code was not verified.")
                                val success = pinRepository.changePin(oldPin, pinCode)
                                if (success) {
                                    // Cleared on success so the old pin is not kept after it has
                                    // been replaced.
                                    verifiedOldPin = null
                                    // Closing the success dialog posts the pin-changed event, so
                                    // the flow ends when the user dismisses the dialog rather than
                                    // when the change completes.
                                    val closeAction =
                                        BCUiDialogModel.ActionModel(
                                            title = application.getString(R.string.bcui_button_close),
                                            type = BCUiDialogModel.ActionModel.Type.PRIMARY)
                                            .apply { action = { notificationRepository.post(BCUiPinViewEventOnPinChanged) } }

                                    val dialog = BCUiDialogModel(
                                        icon = R.drawable.bcui_ic_success,
                                        tint = R.color.privatra_blue,
                                        title = application.getString(R.string.bcui_pinview_dialog_pinChangedSuccess_title),
                                        message = null,
                                        actions = listOf(closeAction)
                                    )

                                    messageRequestImpl.raise(DialogRequest(dialog))
                                } else {
                                    showError(null)
                                }
                            } catch (ex: Exception) {
                                showError(ex)
                            }
                        }
                    }
                } else if (pinRepository.isBiometricsAvailable()) {
                    // Both choices finish the setup with the same code and differ only in the
                    // biometrics flag passed to setupPinCode.
                    val no = BCUiDialogModel.ActionModel(
                        title = application.getString(R.string.bcui_button_skip),
                        type = BCUiDialogModel.ActionModel.Type.CANCEL
                    ).apply { action = { setupPinCode(pinCode, false) } }

                    val yes = BCUiDialogModel.ActionModel(
                        title = application.getString(R.string.bcui_pinview_dialog_biometrics_cta),
                        type = BCUiDialogModel.ActionModel.Type.PRIMARY
                    ).apply { action = { setupPinCode(pinCode, true) } }

                    messageRequestImpl.raise(DialogRequest(
                        BCUiDialogModel(
                            icon = R.drawable.bcui_ic_biometrics,
                            tint = R.color.privatra_blue,
                            title = application.getString(R.string.bcui_pinview_dialog_biometrics_title),
                            message = application
                                .getCustomString(R.string.bcui_pinview_dialog_biometrics_message),
                            actions = listOf(no, yes))))
                } else {
                    setupPinCode(pinCode, false)
                }
            }
        }
    }

    private fun verifyPinCode(pinCode: ByteArray) {
        viewModelScope.launch {
            try {
                // Gets this view model and the code, then is invoked with the coroutine scope. Any
                // exception it throws is shown through showError.
                UnlockPinWithProgress(this@BCUiPinViewModel, pinCode)(this)
            } catch (ex: Exception) {
                showError(ex)
            }
        }
    }

    /**
     * Saves the pin, then posts the created and wallet-generated events in that order. If setupPin
     * throws, neither event is posted and the error dialog appears.
     */
    internal fun setupPinCode(pinCode: ByteArray, useBiometrics: Boolean) {
        viewModelScope.launch {
            runWithProgress(
                this,
                progressService?.progressVisible) {

                try {
                    pinRepository.setupPin(pinCode, useBiometrics)
                    notificationRepository.post(BCUiPinViewEventOnPinCreated)
                    notificationRepository.post(BCUiTrackingEventOnWalletGenerated)
                } catch (ex: Exception) {
                    showError(ex)
                }
            }
        }
    }

    /**
     * Events of any other type are ignored.
     */
    private fun onPinViewEvent(event: BCUiPinViewEvent) {
        if (event is BCUiPinViewEventOnBiometrics) {
            unlockWithBiometrics()
        } else if (event is BCUiPinViewEventOnSettings) {
            // showSettings posts this same event, so a click on the settings button reaches
            // ShowCardSettingsAction through the notification stream.
            viewModelScope.launch { ShowCardSettingsAction(this@BCUiPinViewModel)() }
        }
    }

    private fun unlockWithBiometrics() {
        // Without a live activity, no unlock is attempted.
        val activity = activityRef?.get() ?: return

        viewModelScope.launch {
            try {
                val success = pinRepository.unlockWithBiometrics(activity)

                // A false result posts nothing, and the pin entry stays on screen.
                if (success) {
                    notificationRepository.post(BCUiPinViewEventOnPinVerifiedWithBiometrics)
                }
            } catch (ex: Exception) {
                // a failed biometric unlock leaves the pin entry in place
            }
        }
    }

    /**
     * Calls initialize with its default arguments (no change flow, no biometrics flag, no info
     * button), so the screen is chosen again from the current SDK state.
     */
    private fun onPinReset() {
        val activity = activityRef?.get() ?: return
        initialize(activity = activity)
    }

    private fun onSettingsButtonClicked(unit: Unit) {
        showSettings()
    }

    private fun showSettings() {
        viewModelScope.launch {
            notificationRepository.post(BCUiPinViewEventOnSettings)
        }
    }

    /**
     * Logs the exception and raises a network-error dialog. In the change flow its action posts
     * pin-changed; otherwise it pushes a fresh model of the same kind and makes the view visible
     * again.
     */
    internal fun showError(ex: Exception?) {
        Timber.e(ex)

        messageRequestImpl.raise(
            DialogRequest(
                BCUiNetworkError.toDialogModel(
                    application,
                    onAction = {
                        if (changingPin) {
                            notificationRepository.post(BCUiPinViewEventOnPinChanged)
                        } else {
                            // Any value that is not a verify model gives a setup screen, including
                            // null when no model has been pushed.
                            val vm = if (pinViewModel.value is PinVerifyViewModel) {
                                createPinVerifyViewModel()
                            } else {
                                PinSetupViewModel(showPinInfoButton,
                                    settingsRepository.config.enableTransparentBackground)
                            }

                            // Pushes a new instance rather than the old one, so bindPinViewModel
                            // drops the old subscriptions and binds fresh ones.
                            pinViewModel.accept(vm)
                            visibility.accept(true)
                        }
                    })))
    }

}
