package at.privatra.sdk.ui.business.models

import java.io.Serializable

/**
 * Data of a payment started from an m-commerce (URL scheme) request.
 */
class MCommerceData(val code: String)

/**
 * A payment the backend asks the user to confirm.
 */
data class PaymentStateConfirm(
    val identifier: Long,
    val cardId: String?,
    val amount: Int,
    val currency: String?,
    val merchantName: String?,
    val message: String?
) : Serializable

/**
 * A merchant token request the backend asks the user to confirm.
 */
data class PaymentStateMerchantTokenConfirm(
    val identifier: Long,
    val cardId: String?,
    val merchantName: String?,
    val title: String?,
    val message: String?
) : Serializable
