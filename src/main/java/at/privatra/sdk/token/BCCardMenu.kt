package at.privatra.sdk.token

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

/**
 * Menu for a specific card in the Wallet list
 *
 * @see BCCard
 *
 * @constructor Create menu for specific card in the Wallet list
 * @param walletSection Menu section related to the whole wallet (like `Need Help`)
 * @param cardSection Menu sections related to a specific card (like `Cancel Membership`)
 */
data class BCCardMenu(
    val walletSection: BCCardMenuSection?,
    val cardSection: List<BCCardMenuSection>?
) : Parcelable, Serializable {

    override fun describeContents() = 0

    /**
     * Each nullable field is preceded by a 1/0 presence flag and each list by its size, so
     * createFromParcel must read in exactly this order. For example, a null walletSection and two
     * card sections write 0, 1, 2, section, section.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.apply {
            walletSection?.let {
                writeInt(1)
                it.writeToParcel(this, flags)
            } ?: writeInt(0)
            // A null list writes 0, while an empty list writes 1 and then 0, so null and empty
            // stay distinct after a round trip.
            cardSection?.let {
                writeInt(1)
                writeInt(it.size)
                it.forEach { memberSection ->
                    memberSection.writeToParcel(this, flags)
                }
            } ?: writeInt(0)
        }
    }

    companion object CREATOR : Parcelable.Creator<BCCardMenu> {
        override fun createFromParcel(parcel: Parcel): BCCardMenu = parcel.run {
            BCCardMenu(
                walletSection = if (readInt() == 0) null else BCCardMenuSection.CREATOR.createFromParcel(
                    parcel
                ),
                cardSection = if (readInt() == 0) null else readInt().let { count ->
                    ArrayList<BCCardMenuSection>(count).apply {
                        repeat(count) {
                            add(
                                BCCardMenuSection.CREATOR.createFromParcel(
                                    parcel
                                )
                            )
                        }
                    }
                }
            )
        }

        override fun newArray(size: Int): Array<BCCardMenu?> {
            return arrayOfNulls(size)
        }
    }
}

/**
 * Extension function for sorting card menu sections according to the order of sorted cards
 * @param sortedCards the sorted list of cards
 * @return the sorted card menu
 */
internal fun BCCardMenu.sortByCards(sortedCards: List<BCCard>?): BCCardMenu {
    val sortedSections = sortedCards
        ?.let { cards ->
            val contractIds = cards.map { it.contractId }
            // If a contractId appears twice, associate keeps its last index.
            val contractIdsIndexMap = contractIds.withIndex().associate { (i, id) -> id to i }
            // A section whose uniqueId matches no card gets a null key, and sortedBy puts such
            // sections first. The sort is stable, so ties keep their original order.
            cardSection?.sortedBy { contractIdsIndexMap[it.uniqueId] }
        }?.toMutableList()

    // If either sortedCards or cardSection is null, the sections are returned in their original
    // order.
    return BCCardMenu(walletSection, sortedSections ?: cardSection)
}
