package at.privatra.sdk.token

/**
 * A card of the wallet.
 *
 * @param id the card's id, used by every card call of [BCTokenManager]
 * @param contractId the contract the card belongs to; the card menus are ordered by it
 * @param overlay an overlay the server attached to the card
 * @param limit the card's spending limits
 */
data class BCCard(
    val id: String,
    val state: BCCardState,
    val contractId: String?,
    val overlay: BCOverlay?,
    val limit: BCLimit?
)
