package at.privatra.sdk.token

import org.json.JSONArray
import org.json.JSONObject
import java.util.LinkedList

/**
 * The wallet's cards, stored bound to the PIN, with each card's offline barcodes: the seed the
 * server hands out ("seed"), the barcode shown while a session is requested ("pending") and the
 * barcodes used offline that the server has not heard of yet ("used_tokens").
 */
internal class TokenCardStore(
    private val state: TokenState,
    private val localStore: TokenSharedPreferencesManager
) {

    @Synchronized
    private fun load(): LinkedList<CardDetail> = localStore.getCards(state.secret())

    @Synchronized
    private fun save(cards: LinkedList<CardDetail>) = localStore.setCards(state.secret(), cards)

    @Synchronized
    private fun edit(cardId: String, change: (JSONObject) -> Unit) {
        val cards = load()
        cards.firstOrNull { it.id == cardId }?.let {
            change(it.json)
            save(cards)
        }
    }

    private fun find(cardId: String): CardDetail? = load().firstOrNull { it.id == cardId }

    fun listCards(): List<BCCard> = load().map { it.toBCCard() }

    fun findCard(cardId: String): BCCard? = find(cardId)?.toBCCard()

    /**
     * The id the server knows the card by: the card's own id, or null for an unknown card.
     */
    fun serverId(cardId: String): String? = find(cardId)?.id

    /**
     * Takes the server's fields of a card and keeps the local bookkeeping.
     */
    @Synchronized
    fun updateCard(card: CardDetail) {
        val cards = load()
        val index = cards.indexOfFirst { it.id == card.id }
        if (index < 0) {
            cards.add(card)
        } else {
            cards[index] = card.withBookkeepingOf(cards[index])
        }
        save(cards)
    }

    /**
     * Replaces the cards with the server's list; cards that stay keep their bookkeeping.
     */
    @Synchronized
    fun replaceCards(cards: LinkedList<CardDetail>?) {
        val old = load()
        val merged = LinkedList<CardDetail>()
        cards?.forEach { card -> merged.add(old.firstOrNull { it.id == card.id }?.let { card.withBookkeepingOf(it) } ?: card) }
        save(merged)
    }

    @Synchronized
    fun removeCard(cardId: String?) {
        val cards = load()
        if (cards.removeAll { it.id == cardId }) {
            save(cards)
        }
    }

    /**
     * Takes the next offline barcode of the card's seed as its pending barcode.
     */
    fun markPending(cardId: String) = edit(cardId) { json ->
        val seed = json.optJSONArray(SEED) ?: JSONArray()
        if (seed.length() > 0) {
            json.put(PENDING, seed.getJSONObject(0).optString("barcode"))
            seed.remove(0)
            json.put(SEED, seed)
        }
    }

    fun getPendingBarcode(cardId: String): String? = find(cardId)?.json?.optNullableString(PENDING)

    /**
     * Queues a barcode that was shown without the server hearing of it.
     */
    @Throws(BCTokenException::class)
    fun setPending(cardId: String, entry: TimestampedId) = edit(cardId) { json ->
        json.put(USED_TOKENS, (json.optJSONArray(USED_TOKENS) ?: JSONArray()).put(JSONObject(entry.toJson())))
        json.remove(PENDING)
    }

    /**
     * The server knows of the pending and used barcodes now.
     */
    fun clearPending(cardId: String) = edit(cardId) { json ->
        json.remove(PENDING)
        json.remove(USED_TOKENS)
    }

    fun getPendingEntries(cardId: String): LinkedList<TimestampedId>? =
        find(cardId)?.json?.optJSONArray(USED_TOKENS)?.let { BCTokenJsonUtil.parseJsonArray(TimestampedId::class.java, it.toString()) }

    /**
     * The offline barcodes the card still holds, as a JSON array.
     */
    fun getStoredBarcodes(cardId: String): String? = find(cardId)?.json?.optJSONArray(SEED)?.toString()

    fun setCardSeed(cardId: String, seed: LinkedList<OfflineEntry>?) = edit(cardId) { json ->
        json.put(SEED, JSONArray(BCTokenJsonUtil.toJsonArray(seed ?: LinkedList())))
    }

    fun setCardNonce(cardId: String, nonce: String?) = edit(cardId) { json -> json.put(NONCE, nonce) }

    /**
     * Whether a card holds the barcode in its seed or as its pending barcode; false while locked.
     */
    fun holdsBarcode(barcode: String): Boolean = try {
        load().any { card -> card.json.optString(PENDING) == barcode || card.seedIndexOf(barcode) >= 0 }
    } catch (e: BCTokenException) {
        false
    }

    /**
     * Drops the barcode from the card that holds it.
     */
    @Synchronized
    fun removeBarcode(barcode: String) {
        try {
            val cards = load()
            cards.forEach { card ->
                if (card.json.optString(PENDING) == barcode) card.json.remove(PENDING)
                card.seedIndexOf(barcode).takeIf { it >= 0 }?.let { card.json.getJSONArray(SEED).remove(it) }
            }
            save(cards)
        } catch (e: BCTokenException) {
            BCLog.e("TokenCardStore", "Cannot remove a barcode while locked.")
        }
    }

    private fun CardDetail.seedIndexOf(barcode: String): Int {
        val seed = json.optJSONArray(SEED) ?: return -1
        return (0 until seed.length()).firstOrNull { seed.getJSONObject(it).optString("barcode") == barcode } ?: -1
    }

    private fun CardDetail.withBookkeepingOf(old: CardDetail): CardDetail {
        for (key in listOf(SEED, PENDING, USED_TOKENS, NONCE)) {
            if (old.json.has(key)) json.put(key, old.json.get(key))
        }
        return this
    }

    private fun CardDetail.toBCCard() = BCCard(
        id = id,
        state = BCCardState.byValue(json.optString("state")),
        contractId = json.optNullableString("contract_id"),
        overlay = BCTokenDtoOverlay.fromJson(json.optJSONObject("overlay")?.toString())?.toBCOverlay(),
        limit = BCTokenDtoLimit.fromJson(json.optJSONObject("limit")?.toString())?.toBCLimit()
    )

    private companion object {
        const val SEED = "seed"
        const val PENDING = "pending"
        const val USED_TOKENS = "used_tokens"
        const val NONCE = "nonce"
    }
}
