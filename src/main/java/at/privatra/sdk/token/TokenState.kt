package at.privatra.sdk.token

import android.content.Context
import org.json.JSONObject
import java.security.MessageDigest

/**
 * The SDK's session over its persistent store. Unlocking keeps the PIN in memory; the values
 * bound to it (access token, certificate id, cards, ...) are readable only while unlocked.
 */
internal class TokenState(
    private val context: Context,
    private val localStore: TokenSharedPreferencesManager
) : NotificationStore {

    @Volatile
    private var secret: ByteArray? = null
    @Volatile
    private var unlocked = false
    private var unlockType = BCUnlockType.BCUnlockTypeUnknown
    private var activeCardId: String? = null
    private var fingerprintManager: BCTokenFingerprintManager? = null
    private val cardStore = TokenCardStore(this, localStore)
    private val notifications = HashMap<Long, Notification>()
    private val paymentRequests = HashMap<Long, PaymentConfirmationRequest>()

    fun state(): BCSdkState = localStore.state

    fun setState(state: BCSdkState) = localStore.setState(state)

    fun isUnlocked(): Boolean = unlocked

    /**
     * Locking also forgets the PIN.
     */
    fun setUnlocked(unlocked: Boolean) {
        this.unlocked = unlocked
        if (!unlocked) {
            secret = null
        }
    }

    @Throws(BCTokenException::class)
    fun requireUnlocked() {
        if (!unlocked || secret == null) {
            throw BCTokenNotAllowedException()
        }
    }

    /**
     * The PIN while unlocked; throws when locked.
     */
    @Throws(BCTokenException::class)
    fun secret(): ByteArray {
        requireUnlocked()
        return secret!!
    }

    /**
     * Unlocks when the key is the stored PIN, and then stores it for fingerprint unlock if asked.
     */
    fun unlockWithSecret(key: ByteArray, storeWithFingerprint: Boolean): Boolean {
        if (!localStore.validateSecret(key)) {
            return false
        }
        secret = key.copyOf()
        unlocked = true
        if (storeWithFingerprint) {
            fingerprintManager().saveEncrypted(key)
        }
        return true
    }

    /**
     * Forgets the PIN, so the SDK is locked; the stored state stays as it is.
     */
    fun clearSession() {
        unlocked = false
        secret = null
        activeCardId = null
    }

    fun fingerprintManager(): BCTokenFingerprintManager {
        return fingerprintManager ?: BCTokenFingerprintManager(context, localStore).also { fingerprintManager = it }
    }

    fun cardStore(): TokenCardStore = cardStore

    fun numOfFailedUnlocks(): Int = localStore.numOfFailedUnlocks

    fun setNumOfFailedUnlocks(num: Int) = localStore.setNumOfFailedUnlocks(num)

    fun pinLength(): Int = localStore.pinLength

    fun unlockType(): BCUnlockType = unlockType

    fun setUnlockType(type: BCUnlockType) {
        unlockType = type
    }

    // MARK: the wallet

    /**
     * The access token, sent with the requests; empty before registration.
     */
    fun sessionId(): String = localStore.getJwtToken(secret) ?: ""

    fun setAccessToken(token: String) = localStore.putJwtToken(secret(), token)

    fun setCertificateId(certificateId: String) = localStore.setCertUuid(secret(), certificateId)

    fun setHeaderSignature(headerSignature: Boolean) = localStore.setUseHeaderSignature(secret(), headerSignature)

    /**
     * The user id is the SDK host of the requests and the active user.
     */
    fun userId(): String? = localStore.getSdkHost(secret)

    fun setUserId(userId: String) {
        localStore.putSdkHost(secret(), userId)
        localStore.setActiveUserId(userId)
    }

    fun activeUserId() = localStore.activeUserId

    fun privaTraId() = localStore.privatraId

    fun setPrivatraId(privatraId: String?) = localStore.setPrivatraId(privatraId)

    fun setActiveCardId(cardId: String?) {
        activeCardId = cardId
    }

    /**
     * The wallet secret the server knows: SHA-256 over the stored salt and the PIN.
     */
    @Throws(BCTokenException::class)
    fun currentSecret(): ByteArray = digest(localStore.getSalt(secret()) ?: ByteArray(0), secret())

    /**
     * Makes a new salt, stores it and returns the wallet secret it gives with the PIN.
     */
    @Throws(BCTokenException::class)
    fun generateSecret(mode: BCRandomMode): ByteArray {
        val salt = ByteArray(16)
        BCTokenSecurePRNG.LinuxPRNGSecureRandom(mode).engineNextBytes(salt)
        localStore.putSalt(secret(), salt)
        return digest(salt, secret())
    }

    /**
     * Moves the stored values to the new PIN with the salt of its wallet secret.
     */
    @Throws(BCTokenException::class)
    fun changeSecret(newKey: ByteArray, storeWithFingerprint: Boolean, salt: ByteArray): Boolean {
        if (!localStore.changeSecret(secret(), newKey)) {
            return false
        }
        secret = newKey.copyOf()
        localStore.putSalt(newKey, salt)
        if (storeWithFingerprint) {
            fingerprintManager().saveEncrypted(newKey)
        }
        return true
    }

    private fun digest(salt: ByteArray, key: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").run {
            update(salt)
            digest(key)
        }

    fun portalUrl(): String? = localStore.portalUrl

    fun setPortalUrl(portalUrl: String?) = localStore.setPortalUrl(portalUrl)

    fun newCardUrl(): String? = localStore.newCardUrl

    fun setNewCardUrl(url: String?) = localStore.setNewCardUrl(url)

    fun setNewWebviewUrl(url: String?) = localStore.setBottomSheetWebViewUrl(url)

    /**
     * The bottom-sheet web view URL.
     */
    fun bottomSheetWebViewUrl(): String? = localStore.bottomSheetWebViewUrl

    fun isShowDefaultCard(): Boolean = localStore.isShowDefaultCard

    fun setShowDefaultCard(show: Boolean) = localStore.setShowDefaultCard(show)

    fun isShowCardSettings(): Boolean = localStore.isShowCardSettings

    fun setShowCardSettings(show: Boolean) = localStore.setShowCardSettings(show)

    fun isExtendedCustomTextProviderEnabled(): Boolean = localStore.isExtendedCustomTextProviderEnabled

    fun setExtendedCustomTextProvider(enabled: Boolean) = localStore.setExtendedCustomTextProviderEnabled(enabled)

    fun uiSdkConfig(): BCUiSdkConfig? = localStore.uiSdkConfig

    /**
     * A wallet without a UI configuration keeps the stored one.
     */
    fun setUiSdkConfig(config: BCUiSdkConfig?) {
        if (config != null) {
            localStore.setUiSdkConfig(config)
        }
    }

    // MARK: requests waiting for an answer

    @Synchronized
    fun storeNotification(id: Long, notification: Notification) {
        notifications[id] = notification
    }

    @Synchronized
    fun findNotification(id: Long): Notification? = notifications[id]

    @Synchronized
    fun storePaymentRequest(id: Long, request: PaymentConfirmationRequest) {
        paymentRequests[id] = request
    }

    @Synchronized
    fun findPaymentRequest(id: Long): PaymentConfirmationRequest? = paymentRequests[id]

    // MARK: NotificationStore

    @Throws(BCTokenException::class)
    override fun isRegistered(): Boolean = localStore.isUseHeaderSignature(secret())

    @Throws(BCTokenException::class)
    override fun getKeyId(): String? = localStore.getCertUuid(secret())

    override fun getJwt(): String? = localStore.getJwtToken(secret)

    override fun getLastNotificationId(): Long = localStore.getNotificationId(secret)

    @Throws(BCTokenException::class)
    override fun setLastNotificationId(notificationId: Long) = localStore.setNotificationId(secret(), notificationId)

    override fun addNotification(notification: JSONObject) = localStore.setLoyaltyNotification(notification)

    override fun hasToken(barcode: String?): Boolean =
        barcode != null && (barcode == activeCardId || cardStore.holdsBarcode(barcode))

    override fun removeToken(barcode: String?) {
        if (barcode == activeCardId) {
            activeCardId = null
        }
        if (barcode != null) {
            cardStore.removeBarcode(barcode)
        }
    }

    override fun getStoredLegal(): BCLegal? = localStore.legal

    override fun saveLegal(legal: BCLegal) = localStore.setLegal(legal)

    override fun getAcceptedVersion(): Int = localStore.acceptedLegalVersion

    override fun setAcceptedVersion(version: Int) = localStore.setAcceptedLegalVersion(version)
}
