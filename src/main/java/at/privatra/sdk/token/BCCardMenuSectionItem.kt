package at.privatra.sdk.token

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

/**
 * Menu section item contains information about the one of the supported types [BCCardMenuItemType]
 *
 * @see BCCardMenuItemType
 *
 * @constructor Create an item of a menu section
 * @param iconUrl Icon url to be displayed
 * @param menuItemUrl If item represents nested menu item we should refetch whole menu or if item is a [BCCardMenuItemType.URL] then it represents a redirect URL
 * @param displayTitle Name of the item to be displayed
 * @param displayMessage Message of the item to be displayed
 * @param itemType Item type which should be supported by the UI components and should be part of [BCCardMenuItemType]
 * @param toggleEnabled State of the toggle for items of type [BCCardMenuItemType.TOGGLE]
 */
data class BCCardMenuSectionItem(
    val iconUrl: String?,
    val menuItemUrl: String? = null,
    val displayTitle: String?,
    val displayMessage: String? = null,
    val itemType: BCCardMenuItemType,
    var toggleEnabled: Boolean = false
) : Parcelable, Serializable {
    /** Block which should be called when menu item button is clicked by user and type is [BCCardMenuItemType.CUSTOM_ACTION] or [BCCardMenuItemType.CUSTOM_ACTION_WARNING] */
    var customActionBlock: (() -> Unit)? = null

    /**
     * Compares the displayed content of two items, ignoring the query part of the icon url
     */
    fun compare(other: BCCardMenuSectionItem): Boolean =
        iconUrl?.substringBefore("?") == other.iconUrl?.substringBefore("?") &&
            displayTitle == other.displayTitle &&
            displayMessage == other.displayMessage &&
            itemType == other.itemType &&
            toggleEnabled == other.toggleEnabled

    override fun describeContents() = 0

    /**
     * customActionBlock is declared outside the constructor, so it is not parcelled and not part
     * of equals. A parcelled copy always has a null block.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.apply {
            writeString(iconUrl)
            writeString(menuItemUrl)
            writeString(displayTitle)
            writeString(displayMessage)
            // This writes the type's name as a string, in the same slot createFromParcel reads it
            // back from.
            itemType.writeToParcel(out, flags)
            // The flag is stored as 1 or 0, and reading treats any nonzero value as true.
            writeInt(if (toggleEnabled) 1 else 0)
        }
    }

    companion object CREATOR : Parcelable.Creator<BCCardMenuSectionItem> {
        /**
         * The reads must mirror writeToParcel exactly, since parcel fields carry no names.
         */
        override fun createFromParcel(parcel: Parcel): BCCardMenuSectionItem = parcel.run {
            BCCardMenuSectionItem(
                iconUrl = readString(),
                menuItemUrl = readString(),
                displayTitle = readString(),
                displayMessage = readString(),
                itemType = BCCardMenuItemType.CREATOR.createFromParcel(parcel),
                toggleEnabled = readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<BCCardMenuSectionItem?> {
            return arrayOfNulls(size)
        }
    }
}
