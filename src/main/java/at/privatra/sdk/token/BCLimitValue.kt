/*
 * Holds four integer limit values and serialises them to a Parcel as four ints in their declared
 * order. Reading back relies on that same order: p1w, p1d, p4d, p10d.
 */
package at.privatra.sdk.token

import android.os.Parcel
import android.os.Parcelable

data class BCLimitValue(
    val p1w: Int,
    val p1d: Int,
    val p4d: Int,
    val p10d: Int
): Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: android.os.Parcel, flags: Int) {
        dest.writeInt(p1w)
        dest.writeInt(p1d)
        dest.writeInt(p4d)
        dest.writeInt(p10d)
    }

    companion object CREATOR : Parcelable.Creator<BCLimitValue> {
        override fun createFromParcel(parcel: Parcel): BCLimitValue {
            // Kotlin evaluates the arguments left to right, so each readInt lands in the field
            // written at the same position.
            return BCLimitValue(parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt())
        }

        override fun newArray(size: Int): Array<BCLimitValue?> {
            return arrayOfNulls(size)
        }
    }
}
