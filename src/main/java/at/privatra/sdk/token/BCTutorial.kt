/*
 * Holds a tutorial's pages and pagination colors and flattens them into a Parcel. The Parcel
 * constructor reads the same fields back in the same order. The class is also marked Serializable.
 */
package at.privatra.sdk.token

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

data class BCTutorial(
    val pages: List<BCTutorialPage>,
    val paginationPrimaryColor: Int?,
    val paginationSecondaryColor: Int?
) : Parcelable, Serializable {
    /**
     * Reads in writeToParcel's order: the page count, then each page, then for each color a 0/1
     * presence flag, followed by the value only when the flag is 1.
     */
    constructor(parcel: Parcel) : this(
        pages = List(parcel.readInt()) { BCTutorialPage.CREATOR.createFromParcel(parcel) },
        paginationPrimaryColor = if (parcel.readInt() == 0) null else parcel.readInt(),
        paginationSecondaryColor = if (parcel.readInt() == 0) null else parcel.readInt()
    )

    companion object CREATOR : Parcelable.Creator<BCTutorial> {
        override fun createFromParcel(parcel: Parcel): BCTutorial {
            return BCTutorial(parcel)
        }

        override fun newArray(size: Int): Array<BCTutorial?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Changing the order or number of writes here breaks the Parcel constructor, which expects
     * exactly this sequence.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {

        // List<BCTutorialPage>
        parcel.writeInt(pages.size)
        pages.forEach { it.writeToParcel(parcel, flags) }

        // paginationPrimaryColor
        if (paginationPrimaryColor == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(paginationPrimaryColor)
        }

        // paginationSecondaryColor
        if (paginationSecondaryColor == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(paginationSecondaryColor)
        }
    }
}
