/*
 * Converts the REST DTOs for overlays, limits, card menus and tutorials into the SDK's public
 * models, mostly by copying fields and translating enums by constant name. Nested objects go
 * through the next mapper down, so a tutorial passes through page and button mappers, and every
 * color string goes through toColorInt. A null nested value stays null instead of failing. A
 * valueOf translation throws IllegalArgumentException if the SDK enum lacks a constant with the
 * same name.
 */
package at.privatra.sdk.token

import android.graphics.Color
import java.util.LinkedList

/**
 * Maps the different property key from our internal models to the SDK representation.
 */
internal fun BCTokenDtoOverlay.toBCOverlay(): BCOverlay {
    // a blocker with an icon-only display strategy is displayed immediately.
    val resolvedDisplayStrategy =
        if (type == BCTokenDtoOverlayType.BLOCKER && displayStrategy == BCTokenDtoOverlayDisplayStrategy.ICON) {
            BCTokenDtoOverlayDisplayStrategy.IMMEDIATE
        } else {
            // Any other combination, including a null type or strategy, keeps the DTO's strategy
            // unchanged.
            displayStrategy
        }

    return BCOverlay(
        title = title,
        body = body,
        displayStrategy = resolvedDisplayStrategy?.toBCOverlayDisplayStrategy(),
        displayStrategyAppearanceDelay = displayStrategyAppearanceDelay,
        type = type?.toBCOverlayType(),
        primaryButton = primaryButton?.toBCOverlayButton(),
        secondaryButton = secondaryButton?.toBCOverlayButton()
    )
}

/**
 * Both enums must declare the same constant names, because valueOf throws IllegalArgumentException
 * on a name it does not know.
 */
internal fun BCTokenDtoOverlayDisplayStrategy.toBCOverlayDisplayStrategy() = BCOverlayDisplayStrategy.valueOf(name)

internal fun BCTokenDtoOverlayType.toBCOverlayType() = BCOverlayType.valueOf(name)

internal fun BCTokenDtoOverlayButton.toBCOverlayButton(): BCOverlayButton =
    BCOverlayButton(label, action?.toBCOverlayAction(), url, target?.toBCOverlayTarget())

internal fun BCTokenDtoOverlayAction.toBCOverlayAction() = BCOverlayAction.valueOf(name)

internal fun BCTokenDtoOverlayTarget.toBCOverlayTarget() = BCOverlayTarget.valueOf(name)

/**
 * per_tx is passed through as is, while the nested value and velocity blocks are converted only
 * when present.
 */
internal fun BCTokenDtoLimit.toBCLimit() = BCLimit(value?.toBCLimitValue(), velocity?.toBCLimitVelocity(), per_tx)

/**
 * The fields are passed by position, so their order must match the BCLimitValue constructor.
 */
internal fun BCTokenDtoLimitValue.toBCLimitValue() = BCLimitValue(p1w, p1d, p4d, p10d)

internal fun BCTokenDtoLimitVelocity.toBCLimitVelocity() = BCLimitVelocity(p1h, p1d)

/**
 * isWallet chooses the id source: the wallet section is keyed by privatraId, a card section by
 * contractId.
 */
internal fun BCTokenDtoCardMenuSection.toBCCardMenuSection(isWallet: Boolean): BCCardMenuSection {
    return BCCardMenuSection(
        uniqueId = if (isWallet) privatraId else contractId,
        displayName = label,
        iconUrl = iconUrl,
        items = LinkedList<BCCardMenuSectionItem>().apply {
            // Items follow the order of itemsOrder, not the map's order. Ids that are absent from
            // items are skipped, and items not named in itemsOrder are dropped. For example,
            // itemsOrder [b, a, c] with items {a, b} yields [b, a]. A null itemsOrder or items
            // gives an empty list.
            itemsOrder?.forEach { id ->
                items?.get(id)?.let { item -> add(item.toBCCardMenuSectionItem()) }
            }
        }
    )
}

/**
 * A null, empty or whitespace-only menuItemUrl makes the item INFO; any other value makes it URL.
 */
internal fun BCTokenDtoCardMenuSectionItem.toBCCardMenuSectionItem(): BCCardMenuSectionItem {
    return BCCardMenuSectionItem(
        iconUrl = iconUrl,
        menuItemUrl = menuItemUrl,
        displayTitle = label,
        displayMessage = value,
        itemType = if (menuItemUrl.isNullOrBlank()) BCCardMenuItemType.INFO else BCCardMenuItemType.URL
    )
}

/**
 * mapNotNull drops null entries inside cardSection, while a null cardSection list stays null.
 */
internal fun BCTokenDtoCardMenu.toBCCardMenu(): BCCardMenu {
    return BCCardMenu(
        walletSection = walletSection?.toBCCardMenuSection(isWallet = true),
        cardSection = cardSection?.mapNotNull { it?.toBCCardMenuSection(isWallet = false) }
    )
}

internal fun BCTokenDtoTutorial.toBCTutorial(): BCTutorial {

    return BCTutorial(
        pages = LinkedList<BCTutorialPage>().apply {
            // Page order from the DTO is kept.
            pages.forEach { add(it.toBCTutorialPage()) }
        },
        paginationPrimaryColor = paginationPrimaryColor?.toColorInt(),
        paginationSecondaryColor = paginationSecondaryColor?.toColorInt()
    )
}

internal fun BCTokenDtoTutorialPage.toBCTutorialPage(): BCTutorialPage {

    return BCTutorialPage(
        title = title,
        titleColor = titleColor?.toColorInt(),
        message = message,
        imageUrl = imageUrl,
        fontColor = fontColor?.toColorInt(),
        primaryButton = primaryButton?.toBCTutorialPageButton(),
        secondaryButton = secondaryButton?.toBCTutorialPageButton()
    )
}

internal fun BCTokenDtoTutorialPageButton.toBCTutorialPageButton(): BCTutorialPageButton {
    // Unlike the colors, action is converted without a null-safe call, so its name must exist in
    // BCTutorialButtonAction or valueOf throws.
    return BCTutorialPageButton(
        title = title,
        backgroundColor = backgroundColor?.toColorInt(),
        fontColor = fontColor?.toColorInt(),
        url = url,
        action = action.toBCTutorialButtonAction()
    )
}

internal fun BCTokenDtoTutorialButtonAction.toBCTutorialButtonAction() =
    BCTutorialButtonAction.valueOf(name)

/**
 * Parses a color string, returning null if it is not a valid color.
 */
internal fun String.toColorInt(): Int? =
    try {
        // Color.parseColor accepts forms such as #RRGGBB and #AARRGGBB; any string it rejects
        // raises IllegalArgumentException, which is turned into null here.
        Color.parseColor(this)
    } catch (e: IllegalArgumentException) {
        null
    }
