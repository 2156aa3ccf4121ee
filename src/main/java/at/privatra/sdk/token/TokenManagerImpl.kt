/*
 * Implements the token SDK's public operations over shared session state, the REST client and a
 * web socket. Most calls first check that tokenState is in the required lifecycle state, and often
 * that the network is up and the session is unlocked. They then run a single REST request in a
 * BCBackgroundTask and report the outcome to a nullable callback, turning failures into SDK
 * exceptions. The lifecycle is: initializeFull builds the stores, the clients and the socket
 * manager; setupPinInternal moves SDK_NEW to SDK_REGISTERED; unlockWithKey opens a session that
 * lock() or the app going to background closes again. Web socket events are stored in tokenState
 * and passed on to whichever payment or loyalty callback is registered.
 */
package at.privatra.sdk.token

import android.content.Context
import android.text.TextUtils

import androidx.core.os.LocaleListCompat
import androidx.fragment.app.FragmentActivity

import at.privatra.sdk.core.BCBackgroundTask
import at.privatra.sdk.core.Logger
import at.privatra.sdk.core.network.BCNetworkUtil
import at.privatra.sdk.core.network.BCRestHttpRequestException
import at.privatra.sdk.token.BCTokenFingerprintManager.FingerprintCallback
import at.privatra.sdk.token.BCTokenManager.BCTokenApproveResultCallback
import at.privatra.sdk.token.BCTokenManager.BCTokenFingerprintCallback
import at.privatra.sdk.token.BCTokenManager.BCTokenLoyalityCallback
import at.privatra.sdk.token.BCTokenManager.BCTokenPaymentCallback
import at.privatra.sdk.token.BCTokenManager.BCTokenResetCallback
import at.privatra.sdk.token.BCTokenManager.BCTokenResultCallback
import at.privatra.sdk.token.BCTokenManager.Environment
import at.privatra.sdk.token.libraries.com.sjl.util.Foreground

import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Calendar
import java.util.LinkedList
import java.util.UUID

import org.json.JSONException

/**
 * Internal implementation of the TokenSDK.
 */

internal class TokenManagerImpl() : BCTokenManager, BCTokenWebSocketManager.BCTokenWebSocketPaymentCallback {

    // MARK: Fields

    private lateinit var environment: Environment

    /**
     * Set true only by the first initializeFull, which also guards the one-time setup of context,
     * reset callback, foreground listener and logger. It goes back to false when initialization
     * throws, so the next call repeats that setup.
     */
    private var initialized = false
    /**
     * Assigned only on the first successful-path initialization. TokenState and the raw
     * certificate resources use this field, while localStore, restClient and the socket manager
     * are built from the context passed into each initializeFull call.
     */
    internal lateinit var context: Context
    /**
     * Rebuilt on every initializeFull. setLanguages checks isInitialized before touching it
     * because it may run before any initialization.
     */
    internal lateinit var restClient: BCTokenHttpsClient
    /**
     * Set by the first initialization and replaceable through setResetCallback. resetLocal calls
     * it only when its notify flag is true, and initializeFull calls onResetInvalidKeystore on it
     * after clearing an orphaned preference file.
     */
    private var resetCallback: BCTokenResetCallback? = null

    /**
     * Single slot for payment events from the web socket. Events that arrive while it is null are
     * still stored in tokenState but reach no listener.
     */
    private var paymentCallback: BCTokenPaymentCallback? = null

    /**
     * Single slot for loyalty events; onReceiveLoyaltyNotification does nothing while it is null.
     */
    private var loyaltyCallback: BCTokenLoyalityCallback? = null

    /**
     * Persistent preferences holding the pin, the secret, the card position, the onboarded flag
     * and the loyalty notification JSON. It is recreated on every initializeFull and shared with
     * tokenState.
     */
    private lateinit var localStore: TokenSharedPreferencesManager
    /**
     * Holds the CA certificates and, after registration, the client certificate under
     * CERTIFICATE_ALIAS. Its isEnabled flag decides whether refreshSecurityMode asks the server
     * for a signature mode.
     */
    internal lateinit var certificateStore: SdkConfig
    /**
     * Lifecycle state, session, unlock flag, failure counter, card store, cached wallet settings
     * and stored notifications. It is created once and kept across later initializations, and
     * restClient and the socket manager receive this same instance.
     */
    internal lateinit var tokenState: TokenState
    /**
     * Created once with this object as its event receiver, so socket messages come back through
     * the on… overrides below.
     */
    internal lateinit var webSocketManager: BCTokenWebSocketManager
    /**
     * Random source mode handed to the PRNG for the salt in changePin and for generateSecret
     * during setup. Every initializeFull overwrites it.
     */
    private lateinit var randomMode: BCRandomMode


    /**
     * Throws synchronously when the SDK is not registered, offline or locked, before the callback
     * is touched. An empty retailerId is reported through the callback instead. The background
     * step reads the retailer out of the getAppSwitchHost response for the current session, and
     * any failure is logged and collapsed to BCTokenInternalException.
     */
    override fun getRetailerDetail(retailerId: String?, callback: BCTokenResultCallback<BCRetailer>?) {
        requireState(BCSdkState.SDK_REGISTERED)
        ensureNetwork()
        tokenState.requireUnlocked()
        if (TextUtils.isEmpty(retailerId)) {
            callback?.onError(BCTokenNotAllowedException())
            return
        }
        val task = object : BCBackgroundTask<Void, Any, BCRetailer>() {

            override fun handleBackground(vararg ignore: Void?): BCRetailer {
                return restClient.getAppSwitchHost(tokenState.sessionId(), retailerId).retailer()
            }

            override fun handleError(e: Exception) {
                BCLog.e(TAG, e.message)
                callback?.onError(BCTokenInternalException())
            }

            override fun handleResult(result: BCRetailer) {
                callback?.onResult(result)
            }
        }
        // The method returns as soon as the task is queued; the caller learns the result only
        // through the callback.
        task.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)

    }

    // MARK: State

    override fun getState(): BCSdkState {
        // Has no precondition, so it can be called in any lifecycle state, including before
        // registration.
        return tokenState.state()
    }

    /**
     * Without a device name or old secret, setup registers a fresh wallet rather than migrating
     * one.
     */
    override fun setupPin(
        pin: ByteArray,
        userId: String,
        biometric: Boolean,
        callback: BCTokenResultCallback<Boolean>?
    ) {
        setupPinInternal(pin, userId, null, biometric, callback, null)
    }

    /**
     * The non-null oldSecret sends setupPinInternal down the migrateWallet branch instead of
     * registerWallet.
     */
    override fun setupPin(
        pin: ByteArray,
        userId: String,
        deviceName: String?,
        biometric: Boolean,
        oldSecret: ByteArray,
        callback: BCTokenResultCallback<Boolean>?
    ) {
        setupPinInternal(pin, userId, deviceName, biometric, callback, oldSecret)
    }

    /**
     * Same as the first overload but passes the device name on to registerClient.
     */
    override fun setupPin(
        pin: ByteArray,
        userId: String,
        deviceName: String?,
        biometric: Boolean,
        callback: BCTokenResultCallback<Boolean>?
    ) {
        setupPinInternal(pin, userId, deviceName, biometric, callback, null)
    }

    /**
     * Registers with a generated pin and biometric set to true. The pin is never returned to the
     * caller, so later unlocks have to come through the biometric path, which supplies the stored
     * secret.
     */
    @Throws(BCTokenException::class)
    override fun setupSDKWithBiometricsOnly(userId: String, callback: BCTokenResultCallback<Boolean>?) {
        val pin: ByteArray
        try {
            // A UUID string is 36 ASCII characters, so the pin is 36 bytes, well above the 4-byte
            // minimum checked in setupPinInternal.
            pin = UUID.randomUUID().toString().toByteArray(StandardCharsets.UTF_8)
        } catch (e: Exception) {
            throw BCTokenException("Failed to generate pin.")
        }
        setupPinInternal(pin, userId, null, true, callback, null)
    }

    override fun isUnlocked(): Boolean {
        return tokenState.isUnlocked()
    }

    /**
     * Has no state check, so it also works before registration. It disconnects the socket, cancels
     * any open biometric prompt and only then drops the session, so no prompt can unlock a session
     * that is already gone. It always returns true; errors come out as exceptions.
     */
    @Throws(BCTokenException::class)
    override fun lock(): Boolean {
        webSocketManager.disconnect(false)
        tokenState.fingerprintManager().cancelPendingAuthentication()
        tokenState.clearSession()
        return true
    }

    /**
     * The counter is persisted in tokenState, set back to 0 by a successful unlock and incremented
     * by each failed one in unlockWithKey.
     */
    override fun getNumOfFailedUnlocks(): Int {
        requireState(BCSdkState.SDK_REGISTERED)
        return tokenState.numOfFailedUnlocks()
    }

    /**
     * Must match the threshold in unlockWithKey that resets the SDK once failures reach 5; change
     * both together.
     */
    override fun getNumOfMaxUnlockAttempts(): Int {
        return 5
    }

    // MARK: Cache

    override fun getLastCardIndex(): Int {
        // No state check; this is the position last saved through setCardIndex.
        return localStore.cardPos
    }

    /**
     * Only persists the value; it is not checked against the number of cards.
     */
    override fun setCardIndex(index: Int) {
        localStore.cardPos = index
    }

    // MARK: Configuration

    override fun getPinLength(): Int {
        // Throws BCTokenNotAllowedException unless registered.
        requireState(BCSdkState.SDK_REGISTERED)
        return tokenState.pinLength()
    }

    override fun getEnvironment(): Environment {
        return environment
    }

    /**
     * A null callback returns early, but only after the registration check, which can still throw.
     */
    override fun getPortalUrl(callback: BCTokenResultCallback<String>?) {
        requireState(BCSdkState.SDK_REGISTERED)
        if (callback == null) {
            return
        }
        // A cached URL is answered synchronously. Otherwise getCards refreshes the wallet, and its
        // background step stores webviewUrl as the portal URL, which is then read back. The answer
        // can still be null if the wallet had none, and getCards itself throws synchronously when
        // the session is locked.
        if (tokenState.portalUrl() != null) {
            callback.onResult(tokenState.portalUrl())
        } else {
            getCards(object : BCTokenResultCallback<List<BCCard>> {

                override fun onError(e: BCTokenException) {
                    callback.onError(e)
                }

                override fun onResult(result: List<BCCard>) {
                    callback.onResult(tokenState.portalUrl())
                }
            })
        }
    }

    /**
     * Same pattern as getPortalUrl, but for the new-card URL that getCards stores from
     * wallet.newCardUrl.
     */
    override fun getNewCardUrl(callback: BCTokenResultCallback<String>?) {
        requireState(BCSdkState.SDK_REGISTERED)
        if (callback == null) {
            return
        }
        if (tokenState.newCardUrl() != null) {
            callback.onResult(tokenState.newCardUrl())
        } else {
            getCards(object : BCTokenResultCallback<List<BCCard>> {

                override fun onError(e: BCTokenException) {
                    callback.onError(e)
                }

                override fun onResult(result: List<BCCard>) {
                    callback.onResult(tokenState.newCardUrl())
                }
            })
        }
    }

    /**
     * These flags return the values cached by the last successful getCards refresh and do not
     * contact the server.
     */
    override fun isShowDefaultCard(): Boolean {
        requireState(BCSdkState.SDK_REGISTERED)
        return tokenState.isShowDefaultCard()
    }

    override fun isShowCardSettings(): Boolean {
        requireState(BCSdkState.SDK_REGISTERED)
        return tokenState.isShowCardSettings()
    }

    override fun isEnableExtendedCustomTextProvider(): Boolean {
        requireState(BCSdkState.SDK_REGISTERED)
        return tokenState.isExtendedCustomTextProviderEnabled()
    }

    /**
     * Always triggers a wallet refresh, even when URLs are cached. The answer is produced by
     * TokenListResultCallback, which gets this manager and the caller's callback once the card
     * list arrives.
     */
    override fun getBottomSheetWebViewUrl(callback: BCTokenResultCallback<String>?)  {
        requireState(BCSdkState.SDK_REGISTERED)
        if (callback == null) {
            return
        }

        getCards(TokenListResultCallback(this, callback))
    }

    /**
     * Returns the UI configuration cached by the last getCards refresh; it is null until one
     * succeeded if tokenState starts empty.
     */
    override fun getUiSdkConfig(): BCUiSdkConfig? {
        requireState(BCSdkState.SDK_REGISTERED)
        return tokenState.uiSdkConfig()
    }

    override fun getActiveUserId(): String {
        // The package-name check runs before the state check, so a host whose package name lacks
        // the required prefix is refused even when the SDK is registered.
        if (!context.packageName.startsWith("com.spt.privatra")) {
            throw BCTokenNotAllowedException()
        }
        requireState(BCSdkState.SDK_REGISTERED)
        return tokenState.activeUserId()
    }

    /**
     * Throws unless registered; returns the id last stored in tokenState by setup or by a barcode
     * session.
     */
    override fun getPrivaTraID(): String {
        requireState(BCSdkState.SDK_REGISTERED)
        return tokenState.privaTraId()
    }

    /**
     * Both legal getters skip the state check and delegate to the BCLegalRepository singleton;
     * getLegal passes the current lifecycle state along.
     */
    override fun getPrivacyUrl(): String? {
        return BCLegalRepository.getInstance().dataPrivacyUrl
    }

    override fun getLegal(): BCLegal? {
        return BCLegalRepository.getInstance().getLegalForState(tokenState.state())
    }

    /**
     * Reads the stored JSON object. A live notification has its fetched count raised and written
     * back under "fetched" before it is returned, so the stored copy counts every read. An expired
     * one is deleted and null is returned.
     */
    override fun getValidatedLoyaltyNotification(): BCLoyaltyNotification? {
        var result: BCLoyaltyNotification? = null
        val notificationObject = localStore.loyaltyNotification
        if (notificationObject != null) {
            try {
                val entry = BCLoyaltyNotification(notificationObject)
                result = entry
                if (!entry.isExpired) {
                    entry.incrementFetched()
                    notificationObject.put("fetched", entry.fetchedEntries)
                    localStore.setLoyaltyNotification(notificationObject)
                } else {
                    localStore.clearLoyaltyNotification()
                    result = null
                }
            } catch (e: JSONException) {
                // If the constructor fails, result is still null. If the later put or store fails,
                // the already built entry is returned without its updated count being saved.
                BCLog.e(TAG, "Failed to parse loyalty notification from json!", e)
            }

        }
        return result
    }

    override fun clearLoyaltyNotification() {
        localStore.clearLoyaltyNotification()
    }

    /**
     * Never reports an error. It returns false when not registered, and the persisted flag when
     * locked. When unlocked, it first runs a wallet refresh that may update the flag, and answers
     * with the flag on success, on failure and on a synchronous throw alike.
     */
    override fun hasOnboardedCards(callback: BCTokenResultCallback<Boolean>?) {
        if (callback == null) {
            return
        }
        // Comparing the state directly, instead of calling requireState, avoids throwing for
        // unregistered SDKs.
        if (tokenState.state() != BCSdkState.SDK_REGISTERED) {
            callback.onResult(false)
            return
        }
        if (!tokenState.isUnlocked()) {
            callback.onResult(localStore.hasOnboardedCards())
            return
        }
        // getCards calls onError synchronously when offline, so the cached flag comes back at once
        // in that case.
        try {
            getCards(object : BCTokenResultCallback<List<BCCard>> {

                override fun onError(e: BCTokenException) {
                    callback.onResult(localStore.hasOnboardedCards())
                }

                override fun onResult(result: List<BCCard>) {
                    callback.onResult(localStore.hasOnboardedCards())
                }
            })
        } catch (e: BCTokenException) {
            callback.onResult(localStore.hasOnboardedCards())
        }
    }

    // MARK: Unlocking with fingerprint

    override fun stopUnlockWithFingerprint() {
        // Both stop methods cancel the same pending authentication; they differ only in name.
        requireState(BCSdkState.SDK_REGISTERED)
        tokenState.fingerprintManager().cancelPendingAuthentication()
    }

    override fun stopUnlockWithBiometric() {
        requireState(BCSdkState.SDK_REGISTERED)
        tokenState.fingerprintManager().cancelPendingAuthentication()
    }

    /**
     * Reads only the local card store and makes no network call, so it works offline as long as
     * the session is unlocked.
     */
    override fun getOfflineCards(): List<BCCard> {
        requireState(BCSdkState.SDK_REGISTERED)
        tokenState.requireUnlocked()
        return tokenState.cardStore().listCards()
    }

    // MARK: Unlocking

    override fun unlockWithPin(pin: ByteArray, storeWithFingerprint: Boolean, resultCallback: BCTokenResultCallback<Boolean>?) {
        // biometric is false here, so the unlock type recorded in unlockWithKey comes from the pin
        // length.
        unlockWithKey(pin, storeWithFingerprint, false, resultCallback)
    }

    /**
     * All work runs in the background task. A correct key opens the session and starts follow-up
     * work. A wrong key marks the session locked and counts the failure. For example, with 4
     * recorded failures a wrong key makes 5, which starts resetSdk(true), and the callback still
     * receives BCTokenSDKLockedException. Only the registration check throws synchronously.
     */
    @Throws(BCTokenException::class)
    private fun unlockWithKey(
        key: ByteArray,
        storeWithFingerprint: Boolean,
        biometric: Boolean,
        resultCallback: BCTokenResultCallback<Boolean>?
    ) {
        requireState(BCSdkState.SDK_REGISTERED)
        // The failure counter is read and written in the background, so two concurrent wrong
        // attempts each add one.
        val task = object : BCBackgroundTask<Void, Any, Boolean>() {

            @Throws(Exception::class)
            override fun handleBackground(vararg ignore: Void): Boolean {
                // Cancelling the prompt first stops a still-open biometric dialog from starting a
                // second unlock.
                if (tokenState.unlockWithSecret(key, storeWithFingerprint)) {
                    tokenState.fingerprintManager().cancelPendingAuthentication()
                    tokenState.setNumOfFailedUnlocks(0)
                    // The REST host depends on the user id, so it has to be set before the socket
                    // connects and before PostUnlockTask issues requests.
                    restClient.setSdkHost(tokenState.userId())
                    connectWebSocket()
                    // PostUnlockTask is queued as a separate task, so this unlock reports success
                    // without waiting for it.
                    PostUnlockTask(this@TokenManagerImpl).executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)
                    // Runs on every successful unlock with the key that just proved correct.
                    localStore.migrateSecurity(key)
                    // Biometric takes precedence. Otherwise key lengths 4, 6 and 8 map to the
                    // three pin types, and any other length leaves the previous type in place. For
                    // example, a 6-byte pin gives BCUnlockTypePin6. getCards sends this type with
                    // the next wallet request and then resets it to unknown.
                    if (biometric) {
                        tokenState.setUnlockType(BCUnlockType.BCUnlockTypeTouchId)
                    } else if (key.size == 4) {
                        tokenState.setUnlockType(BCUnlockType.BCUnlockTypePin4)
                    } else if (key.size == 6) {
                        tokenState.setUnlockType(BCUnlockType.BCUnlockTypePin6)
                    } else if (key.size == 8) {
                        tokenState.setUnlockType(BCUnlockType.BCUnlockTypePin8)
                    }
                    return true
                }
                // Explicitly clears the unlock flag so a wrong key cannot leave an earlier session
                // usable.
                tokenState.setUnlocked(false)
                val failedUnlocks = tokenState.numOfFailedUnlocks() + 1
                tokenState.setNumOfFailedUnlocks(failedUnlocks)
                // too many failed attempts wipe the SDK
                if (failedUnlocks >= 5) {
                    // The reset runs asynchronously when online, so the callback below may fire
                    // before the wipe has finished.
                    resetSdk(true)
                }
                return false
            }

            override fun handleError(e: Exception) {
                BCLog.e(TAG, e.message)
                resultCallback?.onError(BCTokenInternalException())
            }

            override fun handleResult(result: Boolean) {
                // A false result means a wrong key and is reported as BCTokenSDKLockedException,
                // never as onResult(false).
                if (resultCallback != null) {
                    if (result) {
                        resultCallback.onResult(result)
                    } else {
                        resultCallback.onError(BCTokenSDKLockedException())
                    }
                }
            }
        }
        task.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * No state check, so this works before registration to decide whether biometric setup is
     * offered.
     */
    override fun isFingerprintAvailable(): Boolean {
        return tokenState.fingerprintManager().canUseFingerprint()
    }

    override fun isFingerprintActive(): Boolean {
        requireState(BCSdkState.SDK_REGISTERED)
        return tokenState.fingerprintManager().isFingerprintEnabled
    }

    /**
     * Reports successful biometric authentication before the unlock itself runs, then unlocks with
     * the returned secret, storing with fingerprint and marking the type as biometric. A throw
     * from unlockWithKey can only come from its registration check, and it is routed to
     * onUnlockError.
     */
    override fun unlockWithFingerprint(callback: BCTokenFingerprintCallback?) {
        requireState(BCSdkState.SDK_REGISTERED)
        tokenState.fingerprintManager().authenticateWithFingerprint( object : FingerprintCallback {

            override fun onAuthenticated(secret: ByteArray?) {
                // onAuthenticationSucceeded fires even when no secret comes back, so callers may
                // see success followed by onUnlockError.
                callback?.onAuthenticationSucceeded()
                // Without a readable stored secret there is nothing to unlock with.
                if (secret == null) {
                    callback?.onUnlockError(BCTokenInternalException())
                    return
                }
                try {
                    unlockWithKey(secret, true, true, object : BCTokenResultCallback<Boolean> {

                        override fun onError(e: BCTokenException) {
                            callback?.onUnlockError(e)
                        }

                        override fun onResult(unlocked: Boolean?) {
                            callback?.onUnlockResult(unlocked!!)
                        }
                    })
                } catch (e: BCTokenException) {
                    callback?.onUnlockError(e)
                }
            }

            override fun onFailed(message: String?) {
                // A failed attempt carries only a message, which is wrapped in an exception; a
                // hard error is passed on as it is.
                callback?.onAuthenticationFailed(BCTokenFingerprintException(-1, message))
            }

            override fun onError(exception: BCTokenFingerprintException) {
                callback?.onAuthenticationError(exception)
            }
        })
    }

    /**
     * Same flow as unlockWithFingerprint, but the prompt is shown for the given activity with the
     * caller's prompt settings.
     */
    override fun unlockWithBiometric(activity: FragmentActivity,
                                     promptInfo: BCBiometricPromptInfo,
                                     callback: BCTokenFingerprintCallback?) {
        requireState(BCSdkState.SDK_REGISTERED)
        tokenState.fingerprintManager().authenticateWithBiometric(
            activity,
            promptInfo,
            object : FingerprintCallback {

            override fun onAuthenticated(secret: ByteArray?) {
                callback?.onAuthenticationSucceeded()
                // Without a readable stored secret there is nothing to unlock with.
                if (secret == null) {
                    callback?.onUnlockError(BCTokenInternalException())
                    return
                }
                try {
                    unlockWithKey(secret, true, true, object : BCTokenResultCallback<Boolean> {

                        override fun onError(e: BCTokenException) {
                            callback?.onUnlockError(e)
                        }

                        override fun onResult(unlocked: Boolean?) {
                            callback?.onUnlockResult(unlocked!!)
                        }
                    })
                } catch (e: BCTokenException) {
                    callback?.onUnlockError(e)
                }

            }

            override fun onError(exception: BCTokenFingerprintException) {
                callback?.onAuthenticationError(exception)
            }

            override fun onFailed(message: String?) {
                callback?.onAuthenticationFailed(BCTokenFingerprintException(-1, message))
            }
        })
    }

    /**
     * Requires registration; deactivation goes through the fingerprint manager and the method
     * always reports true.
     */
    override fun deactivateFingerprint(): Boolean {
        requireState(BCSdkState.SDK_REGISTERED)
        tokenState.fingerprintManager().deactivate()
        return true
    }

    /**
     * Returns the locally cached card at once, or null when it is unknown, while a refresh runs in
     * the background if a callback is given. The return value is therefore the state before the
     * refresh.
     */
    override fun getCardDetail(cardId: String, resultCallback: BCTokenResultCallback<BCCard>?): BCCard? {
        requireState(BCSdkState.SDK_REGISTERED)
        tokenState.requireUnlocked()
        // An unknown card is reported through the callback as BCTokenNoCardException without any
        // network call.
        val card = tokenState.cardStore().findCard(cardId)
        if (card != null) {
            // Being offline is reported through the callback, not thrown, unlike most methods here
            // that call ensureNetwork.
            val isNetworkConnected = BCNetworkUtil.isNetworkConnected(context)
            if (isNetworkConnected) {
                if (resultCallback != null) {
                    val task = object : BCBackgroundTask<Void, Any, BCCard>() {

                        override fun handleBackground(vararg ignore: Void?): BCCard? {
                            // The server identifies cards by a separate server id, so the local id
                            // is mapped before the request and the updated card is read back by
                            // its local id.
                            val serverId = tokenState.cardStore().serverId(cardId)
                            val cardDetail = restClient.getCard(tokenState.sessionId(), serverId)
                            tokenState.cardStore().updateCard(cardDetail)
                            return tokenState.cardStore().findCard(cardId)
                        }

                        override fun handleError(e: Exception) {
                            BCLog.e(TAG, e.message)
                            // An HTTP 404 becomes BCTokenNoCardException; every other status and
                            // any non-HTTP failure becomes BCTokenInternalException.
                            if (e is BCRestHttpRequestException) {
                                when(e.errorCode) {
                                    404 -> resultCallback.onError(BCTokenNoCardException())
                                    else -> resultCallback.onError(BCTokenInternalException())
                                }
                            } else {
                                resultCallback.onError(BCTokenInternalException())
                            }
                        }

                        override fun handleResult(result: BCCard?) {
                            resultCallback.onResult(result)
                        }
                    }
                    task.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)
                }
            } else {
                if (resultCallback != null) {
                    resultCallback.onError(BCTokenNoNetworkException())
                }
            }
        } else {
            if (resultCallback != null) {
                resultCallback.onError(BCTokenNoCardException())
            }
        }
        return card
    }

    /**
     * Throws synchronously when not registered, offline or locked.
     */
    override fun removeCard(cardId: String, callback: BCTokenResultCallback<Boolean>?) {
        requireState(BCSdkState.SDK_REGISTERED)
        ensureNetwork()
        tokenState.requireUnlocked()
        // An empty server id means the card is unknown locally, which is reported as
        // BCTokenNoCardException with no request sent.
        val serverId = tokenState.cardStore().serverId(cardId)
        if (!TextUtils.isEmpty(serverId)) {
            val task = object : BCBackgroundTask<Void, Any, Boolean>() {

                @Throws(Exception::class)
                override fun handleBackground(vararg ignore: Void): Boolean {
                    // The server delete happens first, so a failed request leaves the local card
                    // in place. A 404 comes back as BCTokenNoCardException.
                    restClient.deleteCard(tokenState.sessionId(), serverId)
                    tokenState.cardStore().removeCard(serverId)
                    return true
                }

                override fun handleError(e: Exception) {
                    BCLog.e(TAG, e.message)
                    if (callback != null) {
                        if (e is BCRestHttpRequestException) {
                            when (e.errorCode) {
                                404 -> callback.onError(BCTokenNoCardException())
                                else -> callback.onError(BCTokenInternalException())
                            }
                        } else {
                            callback.onError(BCTokenInternalException())
                        }
                    }
                }

                override fun handleResult(result: Boolean) {
                    callback?.onResult(result)
                }
            }
            task.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)
        } else {
            callback?.onError(BCTokenNoCardException())
        }
    }

    /**
     * Has no state check and records acceptance of the version the legal repository currently
     * holds.
     */
    override fun acceptLegalTerms() {
        BCLegalRepository.getInstance().acceptCurrentVersion()
    }

    /**
     * This is the menu used when the real one can't be loaded. Its first field holds the privaTra
     * id when registered, and "-" otherwise.
     */
    private fun buildFallbackCardMenu(): BCCardMenu {
        var sessionId = "-"
        try {
            requireState(BCSdkState.SDK_REGISTERED)
            sessionId = tokenState.privaTraId()
        } catch (ignore: Exception) { }
        // The section gets a fixed title and icon with an empty item list, and the menu has no
        // second part.
        return BCCardMenu(BCCardMenuSection(
                sessionId,
                "Paylane",
                "https://assets.example/v2/images/issuers/default/square_x3.png",
                LinkedList()
        ),
                null)
    }

    /**
     * With a callback, every failure, whether not registered, locked, offline or a failed request,
     * yields the fallback menu through onResult, so onError is never called. Without a callback, a
     * failed precondition is rethrown to the caller.
     */
    override fun requestCardMenus(callback: BCTokenResultCallback<BCCardMenu>?) {
        try {
            requireState(BCSdkState.SDK_REGISTERED)
            tokenState.requireUnlocked()
            ensureNetwork()
        } catch (e: Exception) {
            // Only a null callback lets the precondition exception escape.
            if (callback == null) {
                throw e
            }
            callback.onResult(buildFallbackCardMenu())
            return
        }
        object : BCBackgroundTask<Void, Any, BCCardMenu>() {

            override fun handleBackground(vararg ignore: Void?): BCCardMenu {
                val menu = restClient.getWalletMenus(tokenState.sessionId())
                var cards: List<BCCard>? = null
                try {
                    // If the card list cannot be read, cards stays null and the menu is sorted
                    // with null.
                    cards = tokenState.cardStore().listCards()
                } catch (ignore: Exception) {
                }
                return menu.toBCCardMenu().sortByCards(cards)
            }

            override fun handleError(e: Exception) {
                BCLog.e(TAG, e.message)
                callback?.onResult(buildFallbackCardMenu())
            }

            override fun handleResult(result: BCCardMenu) {
                callback?.onResult(result)
            }
        }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Same fallback rules as requestCardMenus, but it fetches one card's menu and does not sort
     * it.
     */
    override fun requestCardMenuItemsForCard(cardId: String, callback: BCTokenResultCallback<BCCardMenu>?) {
        try {
            requireState(BCSdkState.SDK_REGISTERED)
            tokenState.requireUnlocked()
            ensureNetwork()
        } catch (e: Exception) {
            if (callback == null) {
                throw e
            }
            callback.onResult(buildFallbackCardMenu())
            return
        }
        object : BCBackgroundTask<Void, Any, BCCardMenu>() {

            override fun handleBackground(vararg ignore: Void?): BCCardMenu {
                val response = restClient.getWalletMenu(tokenState.sessionId(), cardId)
                return response.toBCCardMenu()
            }

            override fun handleError(e: Exception) {
                BCLog.e(TAG, e.message)
                callback?.onResult(buildFallbackCardMenu())
            }

            override fun handleResult(result: BCCardMenu) {
                callback?.onResult(result)
            }
        }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Returns the cached cards synchronously. When online and given a callback, it refreshes the
     * wallet in the background. Being offline is reported through the callback and does not throw,
     * and the cached list is still returned. Not registered or locked does throw.
     */
    override fun getCards(resultCallback: BCTokenResultCallback<List<BCCard>>?): List<BCCard> {
        requireState(BCSdkState.SDK_REGISTERED)
        tokenState.requireUnlocked()
        val cards = tokenState.cardStore().listCards()
        val isNetworkConnected = BCNetworkUtil.isNetworkConnected(context)
        if (isNetworkConnected) {
            if (resultCallback != null) {
                val task = object : BCBackgroundTask<Void?, Any, List<BCCard>>() {

                    override fun handleBackground(vararg ignore: Void?): List<BCCard>? {
                        // The unlock type recorded by unlockWithKey goes out with this request.
                        // handleResult then sets it to unknown, so only the first successful
                        // refresh after an unlock carries it, and a failed refresh leaves it to be
                        // sent again.
                        val wallet = restClient.getWallet(tokenState.sessionId(), tokenState.unlockType())
                        tokenState.setPortalUrl(wallet.webviewUrl)
                        tokenState.setNewCardUrl(wallet.newCardUrl)
                        tokenState.setNewWebviewUrl(wallet.newWebviewUrl)
                        tokenState.cardStore().replaceCards(wallet.cards)
                        tokenState.setShowDefaultCard(wallet.isShowDefaultCard)
                        tokenState.setShowCardSettings(wallet.isShowCardSettingsIcon)
                        tokenState.setExtendedCustomTextProvider(wallet.isExtendedCustomTextProviderEnabled)
                        tokenState.setUiSdkConfig(wallet.uiSdkConfig)
                        val savedCards = tokenState.cardStore().listCards()
                        // The onboarded flag is true when at least one stored card is ACTIVE,
                        // PREVIEW or SUSPENDED. For example, a wallet whose cards are all in other
                        // states, or an empty wallet, stores false.
                        val hasActiveCard = savedCards.any {
                            it.state == BCCardState.ACTIVE ||
                                    it.state == BCCardState.PREVIEW ||
                                    it.state == BCCardState.SUSPENDED
                        }
                        localStore.setHasOnboardedCards(hasActiveCard)
                        return savedCards
                    }

                    override fun handleError(e: Exception) {
                        BCLog.e(TAG, e.message)
                        resultCallback.onError(BCTokenInternalException())
                    }

                    override fun handleResult(result: List<BCCard>) {
                        // This runs only after a successful refresh.
                        tokenState.setUnlockType(BCUnlockType.BCUnlockTypeUnknown)
                        resultCallback.onResult(result)
                    }
                }
                task.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)
            }
        } else {
            if (resultCallback != null) {
                resultCallback.onError(BCTokenNoNetworkException())
            }
        }
        // This is the list read before any refresh, not the one the task will store.
        return cards
    }

    /**
     * Does nothing when the SDK is not registered, because the state exception is swallowed.
     * Unlock, setup and barcode sessions call it without checking.
     */
    private fun connectWebSocket() {
        try {
            requireState(BCSdkState.SDK_REGISTERED)
            webSocketManager.connect()
        } catch (e: BCTokenException) {
        }
    }

    /**
     * Throws when not registered, offline or locked. The notification has to have been stored
     * earlier by onReceiveNotification, and an unknown id is reported as
     * BCTokenNotAllowedException.
     */
    override fun acknowledgeNotification(
        notificationId: Long,
        acknowledgeType: BCAcknowledgeType,
        callback: BCTokenResultCallback<Boolean>?
    ) {
        requireState(BCSdkState.SDK_REGISTERED)
        ensureNetwork()
        tokenState.requireUnlocked()
        val notification = tokenState.findNotification(notificationId)
        if (notification == null) {
            callback?.onError(BCTokenNotAllowedException())
            return
        }

        val task = object : BCBackgroundTask<Void, Any, Boolean>() {

            @Throws(Exception::class)
            override fun handleBackground(vararg ignore: Void?): Boolean {
                // A notification without an order id is acknowledged as success without any server
                // call.
                if (!TextUtils.isEmpty(notification.orderId())) {
                    restClient.acknowledgeOrder(tokenState.sessionId(), notification.orderId(), acknowledgeType)
                }
                return true
            }

            override fun handleError(e: Exception) {
                BCLog.e(TAG, e.message)
                callback?.onError(BCTokenInternalException())
            }

            override fun handleResult(result: Boolean) {
                callback?.onResult(result)
            }
        }
        task.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Each listener kind has one slot: setting replaces the previous listener, and unregistering
     * empties the slot.
     */
    override fun setPaymentCallback(paymentCallback: BCTokenPaymentCallback) {
        this.paymentCallback = paymentCallback
    }

    override fun unregisterPaymentCallback(paymentCallback: BCTokenPaymentCallback?) {
        this.paymentCallback = null
    }

    override fun setLoyalityCallback(loyalityCallback: BCTokenLoyalityCallback?) {
        this.loyaltyCallback = loyalityCallback
    }

    override fun unregisterLoyaltyCallback(loyalityCallback: BCTokenLoyalityCallback?) {
        this.loyaltyCallback = null
    }

    override fun setResetCallback(resetCallback: BCTokenResetCallback) {
        this.resetCallback = resetCallback
    }

    override fun unregisterResetCallback(resetCallback: BCTokenResetCallback?) {
        this.resetCallback = null
    }

    /**
     * Can run before initialize; the isInitialized checks skip whichever client does not exist
     * yet. The locale list returned is computed from the given languages alone.
     */
    override fun setLanguages(languages: List<BCLanguage>): LocaleListCompat {
        val language = getCurrentLanguage(languages)
        if (this::restClient.isInitialized) {
            restClient.setLanguage(language)
        }
        if (this::webSocketManager.isInitialized) {
            webSocketManager.setLanguage(language)
        }
        return getCurrentLocaleList(languages)
    }

    // MARK: Overrides - UpdateToken

    @Throws(BCTokenException::class)
    override fun changePin(
        oldKey: ByteArray,
        newKey: ByteArray,
        storeWithFingerprint: Boolean,
        resultCallback: BCTokenResultCallback<Boolean>?
    ) {
        // Throws when not registered or offline, or when the new key is shorter than 4 bytes.
        requireState(BCSdkState.SDK_REGISTERED)
        ensureNetwork()
        if (newKey.size < 4) {
            throw BCTokenInvalidPinLengthException()
        }
        // The old key is verified synchronously. requireUnlocked then throws when it was wrong or
        // the session is locked, before any background work starts.
        tokenState.unlockWithSecret(oldKey, storeWithFingerprint)
        tokenState.requireUnlocked()
        val task = object : BCBackgroundTask<Void, Any, Boolean>() {

            @Throws(Exception::class)
            override fun handleBackground(vararg params: Void): Boolean {
                tokenState.requireUnlocked()
                // Prepares the PRNG before the salt source for the configured randomMode is
                // created.
                BCTokenSecurePRNG.apply()
                val random = BCTokenSecurePRNG.LinuxPRNGSecureRandom(randomMode)
                // A fresh 16-byte salt is drawn for each change. For example, a 6-byte new pin
                // hashes 22 bytes into a 32-byte SHA-256 digest.
                val salt = ByteArray(16)
                random.engineNextBytes(salt)
                val sessionId = tokenState.sessionId()
                val currentSecret = tokenState.currentSecret()
                tokenState.requireUnlocked()
                // new secret is SHA-256 over salt and new key
                val digest = MessageDigest.getInstance("SHA-256")
                digest.reset()
                digest.update(salt)
                // The server rotates to the new digest first, so if this request fails the local
                // secret is left as it was.
                restClient.rotateSecret(sessionId,
                    currentSecret,
                    digest.digest(newKey))

                // The same salt is handed to the local store, so the local secret matches the
                // digest just sent to the server.
                return tokenState.changeSecret(newKey, storeWithFingerprint, salt)
            }

            override fun handleError(e: Exception) {
                BCLog.e(TAG, e.message)
                resultCallback?.onError(BCTokenInternalException())
            }

            override fun handleResult(result: Boolean) {
                resultCallback?.onResult(result)
            }
        }
        task.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Allowed only in SDK_NEW with network and a pin of at least 4 bytes; all of these throw
     * synchronously. Registration runs in the background and sets SDK_REGISTERED only once every
     * step has succeeded. On success the caller's answer comes after a first card refresh.
     */
    private fun setupPinInternal(
        pin: ByteArray,
        userId: String,
        deviceName: String?,
        biometric: Boolean,
        resultCallback: BCTokenResultCallback<Boolean>?,
        oldSecret: ByteArray?
    ) {
        requireState(BCSdkState.SDK_NEW)
        ensureNetwork()
        if (pin.size < 4) {
            throw BCTokenInvalidPinLengthException()
        }
        // Setting the host before the background task starts means every registration request goes
        // to the user's host.
        restClient.setSdkHost(userId)
        object : BCBackgroundTask<Void, Boolean, Boolean>() {

            @Throws(Exception::class)
            override fun handleBackground(vararg ignore: Void): Boolean {
                // first, do the registration
                val csr = CertificateSettings.fromStore(certificateStore)
                // The signing request is built from the certificate store, and the response
                // supplies both the id and the certificate id used next.
                val registrationResponse = restClient.registerClient(csr, deviceName)
                val privaTraId = registrationResponse.getPrivatraId()
                // store the PIN
                localStore.setPin(pin)
                // Stores the pin and unlocks with it, which gives the session that the following
                // certificate and wallet requests need.
                tokenState.unlockWithSecret(pin, biometric)
                tokenState.setUserId(userId)
                tokenState.setPrivatraId(privaTraId)
                // get our certificate
                val certificateId = registrationResponse.certificateId
                tokenState.setCertificateId(certificateId)
                val certificate = restClient.getCertificate(tokenState.sessionId(), certificateId)
                // A response without a certificate aborts setup through handleError, which clears
                // the partial session.
                if (certificate.certificate == null) {
                    throw BCTokenInternalException()
                }
                certificateStore.putCertificate(CERTIFICATE_ALIAS,
                        certificate.certificate)
                // Needs the stored certificate and an open session; a failure inside only turns
                // header signatures off.
                refreshSecurityMode()
                // now I can talk to the server to register the wallet
                val response: RegistrationResponse
                // A given oldSecret migrates the existing wallet; otherwise a new wallet is
                // registered. Both send a newly generated secret.
                if (oldSecret != null) {
                    response = restClient.migrateWallet(tokenState.sessionId(),
                        tokenState.generateSecret(randomMode), oldSecret)
                } else {
                    response = restClient.registerWallet(tokenState.sessionId(),
                        tokenState.generateSecret(randomMode))
                }
                // The id from the wallet response replaces the one stored from client
                // registration.
                tokenState.setAccessToken(response.getAccessToken())
                tokenState.setPrivatraId(response.getPrivaTraId())
                // finally, we're done
                tokenState.setState(BCSdkState.SDK_REGISTERED)
                // Connects only after the state is SDK_REGISTERED, since connectWebSocket does
                // nothing in any other state.
                connectWebSocket()
                return true
            }

            // Any failure clears the session and the stored secret. The state stays SDK_NEW
            // because setState is the last registration step, so setup can be tried again.
            override fun handleError(e: Exception) {
                BCLog.e(TAG, e.message, e)
                try {
                    tokenState.clearSession()
                    localStore.clearSecret()
                } catch (e1: Exception) {
                    BCLog.e(TAG, e1.message)
                    // ignore
                }

                // The server message "sdk_host_not_verified" gets its own exception; every other
                // failure becomes BCTokenInternalException.
                if (e is BCRestHttpRequestException) {
                    val message = e.message
                    if (message == "sdk_host_not_verified") {
                        resultCallback?.onError(BCTokenHostNotVerifiedException())
                        return
                    }
                }

                resultCallback?.onError(BCTokenInternalException())
            }

            // A synchronous throw from getCards, such as a locked session, still reports true,
            // because registration has already succeeded by then.
            override fun handleResult(result: Boolean) {
                try {
                    getCards(CardsRefreshCallback(resultCallback))
                } catch (e: BCTokenException) {
                    notifyTrue(resultCallback)
                }
            }

        }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)
    }

    private fun notifyTrue(resultCallback: BCTokenResultCallback<Boolean>?) {
        resultCallback?.onResult(true)
    }

    // ########################################################################################## //
    // # PayAPI
    // ########################################################################################## //

    override fun onReceiveNotification(sender: String, received: Long, notification: Notification) {
        // Stored before being forwarded, so acknowledgeNotification can find it later even when no
        // payment callback is set.
        tokenState.storeNotification(received, notification)
        paymentCallback?.onReceiveNotification(sender, received, notification.title(), notification.message(), notification.payload())
    }

    override fun onRequestPaymentConfirmation(sender: String, received: Long, confirmationRequest: PaymentConfirmationRequest, transactionType: BCTransactionType) {
        // Stored so that finishPayment can find the order later. The callback's remaining
        // parameters are passed as false or null here.
        tokenState.storePaymentRequest(received, confirmationRequest)
        paymentCallback?.onRequestPaymentConfirmation(sender, received, false, confirmationRequest.amount(), confirmationRequest.currency(),
                confirmationRequest.merchantName(), null, false, null, transactionType)
    }

    override fun onRequestMerchantTokenConfirmation(sender: String, received: Long, cardId: String, confirmationRequest: PaymentConfirmationRequest) {
        // Merchant token requests go into the same store as payment requests, so
        // respondMerchantToken looks them up with findPaymentRequest.
        tokenState.storePaymentRequest(received, confirmationRequest)
        paymentCallback?.onRequestMerchantTokenConfirmation(sender, received,
                confirmationRequest.merchantName(), 0, null, null, null)
    }

    /**
     * Has no storage: the event is lost when no loyalty callback is registered.
     */
    override fun onReceiveLoyaltyNotification() {
        loyaltyCallback?.onReceiveLoyaltyNotification()
    }

    // ########################################################################################## //
    // # Notifications
    // ########################################################################################## //

    override fun onMerchantTokenUpdate(notification: BCMerchantTokenMessage) {
        // These status events are only forwarded and are not kept in tokenState.
        paymentCallback?.onMerchantTokenUpdate(notification)
    }

    override fun onPaymentDidSucceed(sender: String, received: Int, status: String, errorCode: String, errorMessage: String) {
        paymentCallback?.onPaymentDidSucceed(sender, received, status, errorCode, errorMessage)
    }

    override fun onPaymentDidFail(sender: String, received: Int, status: String, errorCode: String, errorMessage: String) {
        paymentCallback?.onPaymentDidFail(sender, received, status, errorCode, errorMessage)
    }

    override fun onTokenBurned(cardId: String, force: Boolean) {
        paymentCallback?.onTokenBurned(cardId, force)
    }

    /**
     * Delegates to the legal repository without a state check.
     */
    override fun syncLegal(callback: BCTokenResultCallback<BCLegal>) {
        BCLegalRepository.getInstance().syncLegal(callback)
    }

    // ########################################################################################## //
    // # WebView URL requests
    // ########################################################################################## //

    override  fun requestDiscoverViewUrl(callback: BCTokenResultCallback<String>?)  {
        // Like the other request methods below, it throws synchronously when not registered,
        // offline or locked. It then makes one REST call and returns the URL from its response,
        // and any failure is logged and reported as BCTokenInternalException.
        requireState(BCSdkState.SDK_REGISTERED)
        ensureNetwork()
        tokenState.requireUnlocked()
        val task: BCBackgroundTask<Void, Any, String> = object : BCBackgroundTask<Void, Any, String>() {

            @Throws(Exception::class)
            override fun handleBackground(vararg ignore: Void): String {
                val playgroundResponse = restClient.discover(tokenState.sessionId())
                return playgroundResponse.url
            }

            override fun handleError(e: Exception) {
                BCLog.e(TAG, e.message)
                callback?.onError(BCTokenInternalException())
            }

            override fun handleResult(result: String) {
                callback?.onResult(result)
            }
        }
        task.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Same pattern, with the payment success URL taken from its own response.
     */
    override fun requestVasPaymentSuccessUrl(callback: BCTokenResultCallback<String>?)  {
        requireState(BCSdkState.SDK_REGISTERED)
        ensureNetwork()
        tokenState.requireUnlocked()
        val task: BCBackgroundTask<Void, Any, String> = object : BCBackgroundTask<Void, Any, String>() {

            @Throws(Exception::class)
            override fun handleBackground(vararg ignore: Void): String {
                val vasPaymentSuccessResponse = restClient.getPaymentSuccessUrl(tokenState.sessionId())
                return vasPaymentSuccessResponse.url
            }

            override fun handleError(e: Exception) {
                BCLog.e(TAG, e.message)
                callback?.onError(BCTokenInternalException())
            }

            override fun handleResult(result: String) {
                callback?.onResult(result)
            }
        }
        task.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Same pattern, returning the timeline URL.
     */
    override fun requestTimelineViewUrl(callback: BCTokenResultCallback<String>?)  {
        requireState(BCSdkState.SDK_REGISTERED)
        ensureNetwork()
        tokenState.requireUnlocked()
        val task: BCBackgroundTask<Void, Any, String> = object : BCBackgroundTask<Void, Any, String>() {

            @Throws(Exception::class)
            override fun handleBackground(vararg params: Void): String {
                val timeLineResponse = restClient.getTimeline(tokenState.sessionId())
                return timeLineResponse.url
            }

            override fun handleError(e: Exception) {
                BCLog.e(TAG, e.message)
                callback?.onError(BCTokenInternalException())
            }

            override fun handleResult(result: String) {
                callback?.onResult(result)
            }
        }
        task.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Same pattern, returning a token string rather than a URL.
     */
    override fun requestCardRequestToken(callback: BCTokenResultCallback<String>?)  {
        requireState(BCSdkState.SDK_REGISTERED)
        ensureNetwork()
        tokenState.requireUnlocked()
        val task: BCBackgroundTask<Void, Any, String> = object : BCBackgroundTask<Void, Any, String>() {

            @Throws(Exception::class)
            override fun handleBackground(vararg ignore: Void): String {
                val cardRequestResponse = restClient.requestCardRequestToken(tokenState.sessionId())
                return cardRequestResponse.cardRequestToken
            }

            override fun handleError(e: Exception) {
                BCLog.e(TAG, e.message)
                callback?.onError(BCTokenInternalException())
            }

            override fun handleResult(result: String) {
                callback?.onResult(result)
            }
        }
        task.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Answers synchronously with a fixed address, with no state, network or unlock check.
     */
    override fun requestTermsOfConditionsUrl(callback: BCTokenResultCallback<String>?)  {
        callback?.onResult("https://legal.example/de/rechtliches")
    }

    /**
     * Same pattern; the response is converted into a BCTutorial before it is returned.
     */
    override fun requestTutorial(callback: BCTokenResultCallback<BCTutorial>?)  {
        requireState(BCSdkState.SDK_REGISTERED)
        ensureNetwork()
        tokenState.requireUnlocked()
        val task: BCBackgroundTask<Void, Any, BCTutorial> = object : BCBackgroundTask<Void, Any, BCTutorial>() {

            @Throws(Exception::class)
            override fun handleBackground(vararg params: Void): BCTutorial {
                val tutorialResponse = restClient.getTutorial(tokenState.sessionId())
                return tutorialResponse.toBCTutorial()
            }

            override fun handleError(e: Exception) {
                BCLog.e(TAG, e.message)
                callback?.onError(BCTokenInternalException())
            }

            override fun handleResult(result: BCTutorial) {
                callback?.onResult(result)
            }
        }
        task.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Same pattern for a single card. The local card id is passed as it is, without mapping it to
     * a server id.
     */
    override fun requestOnboardingUrl(cardId: String, callback: BCTokenResultCallback<String>?) {
        requireState(BCSdkState.SDK_REGISTERED)
        ensureNetwork()
        tokenState.requireUnlocked()
        val task: BCBackgroundTask<Void, Any, String> = object : BCBackgroundTask<Void, Any, String>() {

            @Throws(Exception::class)
            override fun handleBackground(vararg ignore: Void): String {
                val response = restClient.getOnboarding(tokenState.sessionId(), cardId)
                return response.url()
            }

            override fun handleError(e: Exception) {
                BCLog.e(TAG, e.message)
                callback?.onError(BCTokenInternalException())
            }

            override fun handleResult(result: String) {
                callback?.onResult(result)
            }
        }
        task.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * The card must exist locally, or BCTokenNoCardException is thrown synchronously.
     */
    override fun requestPortalUrlForCard(cardId: String, botId: String, portalLink: BCPortalDeepLink, callback: BCTokenResultCallback<String>?) {
        requireState(BCSdkState.SDK_REGISTERED)
        ensureNetwork()
        tokenState.requireUnlocked()
        val card = tokenState.cardStore().findCard(cardId) ?: throw BCTokenNoCardException()
        // Only LIMITS and TRANSACTIONS links need a PREVIEW or ACTIVE card. For example, a
        // SUSPENDED card with TRANSACTIONS throws BCTokenCardInvalidStateException, while the same
        // card with any other link goes on to the request.
        if (card.state != BCCardState.PREVIEW && card.state != BCCardState.ACTIVE) {
            when (portalLink) {
                BCPortalDeepLink.LIMITS -> throw BCTokenCardInvalidStateException()
                BCPortalDeepLink.TRANSACTIONS -> throw BCTokenCardInvalidStateException()
                else -> {}
            }
        }
        val task: BCBackgroundTask<Void, Any, String> = object : BCBackgroundTask<Void, Any, String>() {

            @Throws(Exception::class)
            override fun handleBackground(vararg ignore: Void): String {
                val portalResponse = restClient.openPortal(tokenState.sessionId(),
                    portalLink,
                    tokenState.cardStore().serverId(cardId),
                    botId)
                return portalResponse.url()
            }

            override fun handleError(e: Exception) {
                BCLog.e(TAG, e.message)
                callback?.onError(BCTokenInternalException())
            }

            override fun handleResult(result: String) {
                callback?.onResult(result)
            }
        }
        task.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Returns synchronously the pending offline barcode id, or null when there is none, and
     * delivers the server barcode later through the callback. Cards that are not PREVIEW or ACTIVE
     * throw BCTokenCardInvalidStateException. Being offline is reported through the callback
     * rather than thrown.
     */
    override fun requestBarcodeForCard(cardId: String, resultCallback: BCTokenResultCallback<BCBarcode>?): String? {
        requireState(BCSdkState.SDK_REGISTERED)
        tokenState.requireUnlocked()
        val card = tokenState.cardStore().findCard(cardId) ?: throw BCTokenNoCardException()
        if (card.state != BCCardState.PREVIEW && card.state != BCCardState.ACTIVE) {
            throw BCTokenCardInvalidStateException()
        } else {
            // markPending runs before getPendingBarcode.
            tokenState.cardStore().markPending(cardId)
            val pendingCardId: String? = tokenState.cardStore().getPendingBarcode(cardId)
            if (BCNetworkUtil.isNetworkConnected(context)) {
                object : BCBackgroundTask<Void, Any, BCBarcode>() {

                    @Throws(Exception::class)
                    override fun handleBackground(vararg ignore: Void): BCBarcode? {
                        val storedBarcodes = tokenState.cardStore().getStoredBarcodes(cardId)
                        val offlineEntries = tokenState.cardStore().getPendingEntries(cardId)
                        // Sends the stored barcodes and the pending offline entries with the
                        // current secret, so the server can account for codes used while offline.
                        val result = restClient.createSession(tokenState.sessionId(), tokenState.currentSecret(), tokenState.cardStore().serverId(cardId), pendingCardId, storedBarcodes, offlineEntries)
                        // Pending state is cleared as soon as the request succeeds, before the
                        // response is checked.
                        tokenState.cardStore().clearPending(cardId)
                        if (result.privatraId != null) {
                            var shortCode: String? = null
                            tokenState.setPrivatraId(result.privatraId)
                            tokenState.cardStore().setCardSeed(cardId, result.offlineItems)
                            tokenState.cardStore().setCardNonce(cardId, result.webviewUrl)
                            // A null or empty shortcode is passed on as null.
                            if (result.shortcode != null && result.shortcode.length > 0) {
                                shortCode = result.shortcode
                            }
                            // The socket is connected again after each barcode session;
                            // connectWebSocket does nothing unless the SDK is registered.
                            connectWebSocket()
                            // Without a pending id, the server barcode becomes the active card id.
                            // With one, the result keeps the pending id, which the caller already
                            // received synchronously.
                            return if (pendingCardId == null) {
                                tokenState.setActiveCardId(result.barcode)
                                BCBarcode(result.barcode, shortCode, result.webviewUrl, result.unreadMessages)
                            } else {
                                BCBarcode(pendingCardId, shortCode, result.webviewUrl, result.unreadMessages)
                            }
                        }
                        // A response without privatraId gives the callback a null barcode instead
                        // of an error.
                        return null
                    }

                    override fun handleError(e: Exception) {
                        BCLog.e(TAG, e.message)
                        // A failure without a message is also logged at wtf level.
                        if (e.message == null) {
                            BCLog.wtf(TAG, "EMPTY ERROR")
                        }
                        try {
                            // Stores the pending id again with the current time so the next
                            // session can resubmit it.
                            if (pendingCardId != null) {
                                tokenState.cardStore().setPending(cardId, TimestampedId(pendingCardId, Calendar.getInstance().time))
                            }
                        } catch (e1: BCTokenException) {
                            BCLog.e(TAG, e1.message)
                        }

                        // Server messages "card_deleted" and "invalid_card_id" become
                        // BCTokenNoCardException and "invalid_contract_state" becomes
                        // BCTokenCardInvalidStateException; everything else is internal.
                        resultCallback?.onError(when (e) {
                            is BCRestHttpRequestException ->
                                when (e.message) {
                                    "card_deleted", "invalid_card_id" -> BCTokenNoCardException()
                                    "invalid_contract_state" -> BCTokenCardInvalidStateException()
                                    else -> BCTokenInternalException()
                                }
                            else -> BCTokenInternalException()
                        })
                    }

                    override fun handleResult(result: BCBarcode?) {
                        resultCallback?.onResult(result)
                    }
                }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)
            } else {
                // Offline, the pending id is stored again with the current time, as in the error
                // path.
                if (pendingCardId != null) {
                    tokenState.cardStore().setPending(cardId, TimestampedId(pendingCardId, Calendar.getInstance().time))
                }
                resultCallback?.onError(BCTokenNoNetworkException())
            }
            // Runs right after the task is queued, so the pending id is already active while the
            // server request is still in flight.
            if (pendingCardId != null) {
                tokenState.setActiveCardId(pendingCardId)
            }
            return pendingCardId
        }
    }

    /**
     * Same pattern as the URL requests, returning the loyalty claim token from the response.
     */
    override fun requestLoyaltyClaimToken(callback: BCTokenResultCallback<String>?) {
        requireState(BCSdkState.SDK_REGISTERED)
        ensureNetwork()
        tokenState.requireUnlocked()
        val task: BCBackgroundTask<Void, Any, String> = object : BCBackgroundTask<Void, Any, String>() {

            @Throws(Exception::class)
            override fun handleBackground(vararg ignore: Void): String {
                val tokenResponse = restClient.requestLoyaltyClaim(tokenState.sessionId())
                return tokenResponse.loyaltyClaimToken
            }

            override fun handleError(e: Exception) {
                BCLog.e(TAG, e.message)
                callback?.onError(BCTokenInternalException())
            }

            override fun handleResult(result: String) {
                callback?.onResult(result)
            }
        }
        task.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)
    }

    // ########################################################################################## //
    // # Reset
    // ########################################################################################## //

    @Throws(BCTokenException::class)
    override fun reset() {
        // Notifies the reset callback when done; resetWithoutNotification below does the same wipe
        // silently.
        resetSdk(true)
    }

    @Throws(BCTokenException::class)
    override fun resetWithoutNotification() {
        resetSdk(false)
    }

    /**
     * When online, it deletes the wallet on the server and then wipes local data whether that
     * request succeeded or failed. When offline, it wipes at once on the calling thread, so local
     * data is cleared in every case.
     */
    private fun resetSdk(notify: Boolean) {
        if (BCNetworkUtil.isNetworkConnected(context)) {
            val task = object : BCBackgroundTask<Void, Any, Boolean>() {

                @Throws(Exception::class)
                override fun handleBackground(vararg params: Void): Boolean {
                    // Uses the current session id, which may be empty after lock(); a failure here
                    // still leads to the local wipe.
                    restClient.deleteWallet(tokenState.sessionId())
                    return true
                }

                override fun handleError(e: Exception) {
                    BCLog.e(TAG, e.message)
                    resetLocal(notify)
                }

                override fun handleResult(result: Boolean) {
                    resetLocal(notify)
                }
            }
            task.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)
        } else {
            resetLocal(notify)
        }
    }

    /**
     * Clears the session, the stored secret and then all preferences. It next removes the client
     * certificate key from the Android key store, ignoring failures such as a missing entry. A
     * failure in the first steps skips the rest and reports onError, but only when notify is true.
     */
    private fun resetLocal(notify: Boolean) {
        try {
            tokenState.clearSession()
            localStore.clearSecret()
            // Wiping the store returns the SDK to SDK_NEW.
            localStore.clearAll()
            try {
                // The Android key store has to be loaded with a null parameter before entries can
                // be deleted.
                val keyStore = KeyStore.getInstance("AndroidKeyStore")
                keyStore.load(null)
                keyStore.deleteEntry(CERTIFICATE_ALIAS)
            } catch (ignore: Exception) {
            }

            // onReset is called only after every local step has run.
            if (resetCallback != null && notify) {
                resetCallback!!.onReset()
            }
        } catch (e: Exception) {
            BCLog.e(TAG, e.message)
            if (resetCallback != null && notify) {
                resetCallback!!.onError(BCTokenInternalException())
            }
        }

    }

    /**
     * Reports whether the one-time setup in initializeFull has run and not failed.
     */
    fun isInitialized(): Boolean {
        return initialized
    }

    fun initialize(
        context: Context,
        environment: BCTokenManager.Environment,
        resetCallback: BCTokenResetCallback?
    ) {
        // The convenience initializers differ only in defaults: domain BCE, no seed and URANDOM
        // mode, unless the caller gives one.
        initializeFull(context, environment, resetCallback, BCDomain.BCE, null, BCRandomMode.URANDOM)
    }

    fun initializeWithMode(
        context: Context,
        environment: BCTokenManager.Environment,
        resetCallback: BCTokenResetCallback?,
        mode: BCRandomMode
    ) {
        initializeFull(context, environment, resetCallback, BCDomain.BCE, null, mode)
    }

    fun initializeWithDomain(
        context: Context,
        environment: BCTokenManager.Environment,
        resetCallback: BCTokenResetCallback?,
        domain: BCDomain
    ) {
        initializeFull(context, environment, resetCallback, domain, null, BCRandomMode.URANDOM)
    }

    fun initializeWithDomainAndSeed(
        context: Context,
        environment: BCTokenManager.Environment,
        resetCallback: BCTokenResetCallback?,
        domain: BCDomain,
        seed: String
    ) {
        initializeFull(context, environment, resetCallback, domain, seed, BCRandomMode.URANDOM)
    }

    /**
     * Can be called repeatedly. The first call does one-time setup, while every call rebuilds the
     * preference store, REST client and certificate store and keeps the existing tokenState and
     * socket manager. Any failure resets initialized and is rethrown wrapped in BCTokenException.
     */
    private fun initializeFull(
        context: Context,
        environment: BCTokenManager.Environment,
        resetCallback: BCTokenResetCallback?,
        domain: BCDomain,
        seed: String?,
        mode: BCRandomMode
    ) {
        // A null reset callback is rejected even though the parameter type allows it, so every
        // initializer needs one.
        if (resetCallback == null) {
            throw BCTokenException("Passing 'null' argument to parameter annotated as @NonNull.")
        }
        // Environment and random mode are replaced on every call, including repeat ones.
        this.environment = environment
        this.randomMode = mode
        if (!initialized) {
            initialized = true
            this.context = context
            this.resetCallback = resetCallback
            try {
                // Registered only once because it sits in the one-time block. Without it, the
                // session would stay open when the app leaves the foreground.
                Foreground.get(context).addListener(object : Foreground.Listener {

                    override fun onBecameForeground() {
                        // nothing to do here
                    }

                    // Locks on every move to background unless the SDK is still SDK_NEW.
                    override fun onBecameBackground() {
                        if (tokenState.state() != BCSdkState.SDK_NEW) {
                            try {
                                this@TokenManagerImpl.lock()
                                BCLog.e(TAG, "Successfully locked token sdk when app goes to background.")
                            } catch (e: BCTokenException) {
                                BCLog.e(TAG, "Failed to lock token sdk when app goes to background.")
                            }

                        }
                    }

                })

            } catch (e: IllegalStateException) {
                // If the foreground tracker cannot start, initialization carries on without the
                // automatic lock.
                BCLog.e(
                    TAG,
                    "Failed start foreground/background manager - cannot obtain the application context."
                )
            }

            // The log level comes from the first environment; later calls do not change it.
            val logger = Logger()
            logger.setLogLevel(environment.logLevel)
            BCLog.setLogger(logger)
        }
        // Set when preferences were found without their crypto key entry, so the reset callback
        // can be told after setup succeeds.
        var corrupted = false
        try {
            val internalStorage =
                context.getSharedPreferences("at.privatra.sdk.token.BCTokenSharedPreferences", Context.MODE_PRIVATE)
            // A missing key entry with an empty preference file, as on a fresh install, is left
            // alone. A missing key with at least one stored entry clears the file.
            if (!SdkConfig.hasKey("at.privatra.sdk.token.BC_TOKEN_CRYPTO") && internalStorage.all.size > 0) {
                internalStorage.edit().clear().apply()
                corrupted = true
            }
            // Created after any clearing, so it never opens the wiped entries.
            localStore = TokenSharedPreferencesManager.getInstance(context,
                    SdkConfig(context, "at.privatra.sdk.token.BC_TOKEN_CRYPTO", false), mode)
            // A repeat initialization keeps the session: only lock() and the background lock end it.
            if (!this::tokenState.isInitialized) {
                tokenState = TokenState(this.context, localStore)
            }

            // Needs tokenState, so tokenState has to exist first. The device id comes from the
            // freshly built local store.
            restClient = BCTokenHttpsClient(context, environment, seed, domain, localStore.deviceId, tokenState)

            // The EC alias is used when its key exists, otherwise the default alias; the same
            // alias goes to the REST client and the socket.
            val alias = when {
                SdkConfig.hasKey("at.privatra.sdk.token.BC_TOKEN_HTTPS_EC") -> "at.privatra.sdk.token.BC_TOKEN_HTTPS_EC"
                else -> "at.privatra.sdk.token.BC_TOKEN_HTTPS"
            }
            certificateStore = SdkConfig(context, alias , true)
            // The root and intermediate CA certificates from raw resources are written again on
            // every initialization.
            certificateStore.putCaCertificates("at.privatra.sdk.token.BC_TOKEN_CA",
                    this.context.resources.openRawResource(R.raw.privatra_root_ca_cert),
                    this.context.resources.openRawResource(R.raw.privatra_intermediate_ca_cert))
            // The client certificate is named by CERTIFICATE_ALIAS inside the chosen alias store.
            restClient.setCertificateSpec(CERTIFICATE_ALIAS, alias)

            // and its socket, so a repeat initialization joins no second one
            if (!this::webSocketManager.isInitialized) {
                webSocketManager = BCTokenWebSocketManager.Builder
                        .create(context, environment, seed, domain, tokenState, this)
            }
            // Updated on every call, even when the manager itself is reused.
            webSocketManager.setClientCertificateSpec(CERTIFICATE_ALIAS, alias)

        } catch (e: Exception) {
            BCLog.e(TAG, e.message)
            // Lets the next call repeat the one-time setup.
            initialized = false
            throw BCTokenException("Failed to initialize TokenSDK!", e)
        }

        // Only reached when the try block finished, so the callback never fires for a failed
        // initialization.
        if (corrupted) {
            this.resetCallback?.onResetInvalidKeystore()
        }
    }

    /**
     * Pays an order directly by id, without a stored payment request. An empty token is reported
     * as BCTokenNotAllowedException. The request uses transaction index 0 and the status string
     * "APPROVED", and the callback receives the status and message from the response.
     */
    override fun approvePayment(
        token: String?,
        orderId: String?,
        callback: BCTokenApproveResultCallback?
    ) {
        requireState(BCSdkState.SDK_REGISTERED)
        ensureNetwork()
        tokenState.requireUnlocked()
        if (!TextUtils.isEmpty(token)) {
            val task = object : BCBackgroundTask<Void, Any, ApproveResult>() {

                @Throws(Exception::class)
                override fun handleBackground(vararg ignore: Void): ApproveResult {
                    return restClient.payOrder(tokenState.sessionId(), orderId, token, 0, "APPROVED")
                }

                override fun handleError(e: Exception) {
                    BCLog.e(TAG, e.message)
                    callback?.onError(BCTokenInternalException())
                }

                override fun handleResult(result: ApproveResult) {
                    callback?.onResult(result.status(), result.message())
                }
            }
            task.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)
        } else {
            callback?.onError(BCTokenNotAllowedException())
        }
    }

    override fun approvePayment(
        notificationId: Long,
        token: String?,
        transactionIndex: Int,
        callback: BCTokenResultCallback<Boolean>?
    ) {
        // Requires a payment request stored earlier by onRequestPaymentConfirmation.
        finishPayment(notificationId, token, transactionIndex, PaymentDecision.APPROVED, callback)
    }

    override fun cancelPayment(
        notificationId: Long,
        token: String?,
        callback: BCTokenResultCallback<Boolean>?
    ) {
        // Cancelling always uses transaction index 0.
        finishPayment(notificationId, token, 0, PaymentDecision.CANCELLED, callback)
    }

    override fun approveMerchantTokenRequest(notificationId: Long, callback: BCTokenResultCallback<Boolean>?) {
        // Both merchant token answers send the decision name, "CONFIRMED" or "DECLINED", for a
        // stored request.
        respondMerchantToken(notificationId, MerchantTokenDecision.CONFIRMED, callback)
    }

    override fun cancelMerchantTokenRequest(notificationId: Long, callback: BCTokenResultCallback<Boolean>?) {
        respondMerchantToken(notificationId, MerchantTokenDecision.DECLINED, callback)
    }

    /**
     * The three overloads fill the task's two options differently. This one sends an empty first
     * option and a null second. The four-argument form sends functionName and functionArgument,
     * and the three-argument form sends functionArgument first and null second.
     */
    override fun postQRCode(qrData: String, resultCallback: BCTokenResultCallback<BCTokenQRCodeResponse>?) {
        requireState(BCSdkState.SDK_REGISTERED)
        ensureNetwork()
        tokenState.requireUnlocked()
        if (!TextUtils.isEmpty(qrData)) {
            val task = QrCodeRequestTask(this, qrData, "", null, resultCallback)
            task.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)
        } else {
            resultCallback?.onError(BCTokenNotAllowedException())
        }
    }

    /**
     * An empty qrData is reported as BCTokenNotAllowedException with no request sent.
     */
    override fun postQRCode(
        qrData: String,
        functionName: String,
        functionArgument: String,
        resultCallback: BCTokenResultCallback<BCTokenQRCodeResponse>?
    ) {
        requireState(BCSdkState.SDK_REGISTERED)
        ensureNetwork()
        tokenState.requireUnlocked()
        if (!TextUtils.isEmpty(qrData)) {
            val task = QrCodeRequestTask(this, qrData, functionName, functionArgument, resultCallback)
            task.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)
        } else {
            resultCallback?.onError(BCTokenNotAllowedException())
        }
    }

    /**
     * Note that functionArgument fills the first option here, the slot that functionName fills in
     * the four-argument form.
     */
    override fun postQRCode(qrData: String, functionArgument: String, resultCallback: BCTokenResultCallback<BCTokenQRCodeResponse>?) {
        requireState(BCSdkState.SDK_REGISTERED)
        ensureNetwork()
        tokenState.requireUnlocked()
        if (!TextUtils.isEmpty(qrData)) {
            val task = QrCodeRequestTask(this, qrData, functionArgument, null, resultCallback)
            task.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)
        } else {
            resultCallback?.onError(BCTokenNotAllowedException())
        }
    }

    /**
     * Looks up the stored request for its order id. An unknown id is reported as
     * BCTokenNotAllowedException.
     */
    private fun finishPayment(
            notificationId: Long,
            token: String?,
            transactionIndex: Int,
            decision: PaymentDecision,
            callback: BCTokenResultCallback<Boolean>?) {
        requireState(BCSdkState.SDK_REGISTERED)
        ensureNetwork()
        tokenState.requireUnlocked()
        val notification = tokenState.findPaymentRequest(notificationId)
        if (notification == null) {
            callback?.onError(BCTokenNotAllowedException())
            return
        }

        val task = object : BCBackgroundTask<Void, Any, Boolean>() {

            @Throws(Exception::class)
            override fun handleBackground(vararg ignore: Void): Boolean {
                // With a token the order is paid, otherwise it is approved or cancelled without
                // one. Either way the decision name, "APPROVED" or "CANCELLED", is sent as the
                // status.
                if (!TextUtils.isEmpty(token)) {
                    restClient.payOrder(tokenState.sessionId(), notification.orderId(),
                        token, transactionIndex, decision.name)
                } else {
                    restClient.approveOrder(tokenState.sessionId(), notification.orderId(),
                        transactionIndex, decision.name)
                }
                return true
            }

            override fun handleError(e: Exception) {
                BCLog.e(TAG, e.message)
                callback?.onError(BCTokenInternalException())
            }

            override fun handleResult(result: Boolean) {
                callback?.onResult(result)
            }
        }
        task.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Shares the payment request store with finishPayment but always calls confirmMerchantToken.
     */
    private fun respondMerchantToken(
            notificationId: Long,
            decision: MerchantTokenDecision,
            callback: BCTokenResultCallback<Boolean>?) {
        requireState(BCSdkState.SDK_REGISTERED)
        ensureNetwork()
        tokenState.requireUnlocked()
        val notification = tokenState.findPaymentRequest(notificationId)
        if (notification == null) {
            callback?.onError(BCTokenNotAllowedException())
            return
        }

        val task = object : BCBackgroundTask<Void, Any, Boolean>() {

            @Throws(Exception::class)
            override fun handleBackground(vararg ignore: Void): Boolean {
                restClient.confirmMerchantToken(
                    tokenState.sessionId(),
                    notification.orderId(),
                    decision.name)
                return true
            }

            override fun handleError(e: Exception) {
                BCLog.e(TAG, e.message)
                callback?.onError(BCTokenInternalException())
            }

            override fun handleResult(result: Boolean) {
                callback?.onResult(result)
            }
        }
        task.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR)
    }

    // ########################################################################################## //
    // # Security Mode Helper
    // ########################################################################################## //

    private fun refreshSecurityMode() {
        // Runs on the registration background thread. With the certificate store disabled, the
        // header signature setting is left untouched. A failed lookup turns signing off so
        // registration can go on.
        if (certificateStore.isEnabled) {
            try {
                val securityInfo = restClient.getSecurityMode(tokenState.sessionId())
                tokenState.setHeaderSignature(securityInfo.isSignature())
            } catch (e: Exception) {
                tokenState.setHeaderSignature(false)
            }

        }
    }

    // ########################################################################################## //
    // # Validation
    // ########################################################################################## //

    @Throws(BCTokenNotAllowedException::class)
    private fun requireState(vararg required: BCSdkState) {
        // Passes when the current state equals any of the given states. Called with no states, it
        // always throws BCTokenNotAllowedException.
        val actual = tokenState.state()
        for (expected in required) {
            if (actual.compareTo(expected) == 0) {
                return
            }
        }
        throw BCTokenNotAllowedException()
    }

    /**
     * Throws BCTokenNoNetworkException before any work starts, so callers get a synchronous error
     * rather than a callback.
     */
    @Throws(BCTokenException::class)
    private fun ensureNetwork() {
        if (!BCNetworkUtil.isNetworkConnected(context)) {
            throw BCTokenNoNetworkException()
        }
    }

    // MARK: Internal Settings

    override fun setCustomLegalProvider(customLegalProvider: BCCustomLegalProvider?) {
        // Rebuilds the legal repository with the current tokenState and environment, so it needs a
        // completed initialize first; otherwise the lateinit access throws.
        BCLegalRepository.create(customLegalProvider, tokenState, environment)
    }

    // MARK: Helper

    private enum class MerchantTokenDecision {
        /**
         * The constant names are sent to the server as strings, so renaming them changes what is
         * sent.
         */
        CONFIRMED,
        DECLINED
    }
    /**
     * Keeps a reference to the manager and reads its current REST client and session when it runs,
     * so a re-initialization before then is picked up. Errors are logged and reported as
     * BCTokenInternalException.
     */
    private class QrCodeRequestTask constructor(
        private val owner: TokenManagerImpl,
        private val qrData: String,
        private val firstOption: String?,
        private val secondOption: String?,
        private val resultCallback: BCTokenResultCallback<BCTokenQRCodeResponse>?
    ) : BCBackgroundTask<Void, Any, BCTokenQRCodeResponse>() {

        /**
         * The two options are passed in the order the postQRCode overloads chose.
         */
        @Throws(Exception::class)
        override fun handleBackground(vararg ignore: Void): BCTokenQRCodeResponse {
            return owner.restClient.requestQrCode(
                owner.tokenState.sessionId(), qrData, firstOption, secondOption)
        }

        override fun handleError(e: Exception) {
            BCLog.e(TAG, e.message)
            if (resultCallback != null) {
                resultCallback.onError(BCTokenInternalException())
            }
        }

        override fun handleResult(result: BCTokenQRCodeResponse) {
            if (resultCallback != null) {
                resultCallback.onResult(result)
            }
        }
    }

    /**
     * Like MerchantTokenDecision, these names are sent as status strings, so renaming a constant
     * changes the request.
     */
    private enum class PaymentDecision {
        APPROVED,
        CANCELLED
    }

    /**
     * TAG is used for every log line. CERTIFICATE_ALIAS names the client certificate entry, which
     * setup stores, the clients use and resetLocal removes from the Android key store.
     */
    companion object {
        private const val TAG = "BCTokenManager"
        private const val CERTIFICATE_ALIAS = "at.privatra.sdk.token.BC_TOKEN_X-SIGNED"

    }
}
