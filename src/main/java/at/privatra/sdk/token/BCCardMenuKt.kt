package at.privatra.sdk.token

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
