package at.privatra.sdk.token

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

/**
 * Menu section related to wallet or a specific card
 *
 * @see BCCardMenu
 * @see BCCard
 *
 * @constructor Create one of the menu sections in [BCCardMenu]
 * @param uniqueId Id of a card related to section or null for Wallet related section
 * @param displayName Menu section name
 * @param iconUrl Icon name to be displayed
 * @param items List of items within the section
 */
data class BCCardMenuSection(
    val uniqueId: String?,
    val displayName: String? = null,
    var iconUrl: String? = null,
    val items: List<BCCardMenuSectionItem>?
) : Parcelable, Serializable {

    override fun describeContents() = 0

    /**
     * The field order is uniqueId, displayName, iconUrl, then the items flag, count and items.
     * createFromParcel reads in this same order.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.apply {
            writeString(uniqueId)
            writeString(displayName)
            writeString(iconUrl)
            // A null items list writes 0, while an empty list writes 1 and 0, so the two stay
            // distinct.
            items?.let {
                writeInt(1)
                writeInt(it.size)
                it.forEach { item ->
                    item.writeToParcel(this, flags)
                }
            } ?: writeInt(0)
        }
    }

    companion object CREATOR : Parcelable.Creator<BCCardMenuSection> {
        override fun createFromParcel(parcel: Parcel): BCCardMenuSection = parcel.run {
            BCCardMenuSection(
                uniqueId = readString(),
                displayName = readString(),
                iconUrl = readString(),
                items =  if (readInt() == 0) null else readInt().let { count ->
                    ArrayList<BCCardMenuSectionItem>(count).apply {
                        repeat(count) {
                            add(BCCardMenuSectionItem.CREATOR.createFromParcel(parcel))
                        }
                    }
                }
            )
        }

        override fun newArray(size: Int): Array<BCCardMenuSection?> {
            return arrayOfNulls(size)
        }
    }
}
