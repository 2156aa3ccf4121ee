/*
 * Holds two integer velocity limits and serialises them to a Parcel as two ints, p1h then p1d.
 * They are read back in that same order.
 */
package at.privatra.sdk.token

import android.os.Parcel
import android.os.Parcelable

data class BCLimitVelocity(
    val p1h: Int,
    val p1d: Int
): Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: android.os.Parcel, flags: Int) {
        parcel.writeInt(p1h)
        parcel.writeInt(p1d)
    }

    companion object CREATOR : Parcelable.Creator<BCLimitVelocity> {
        override fun createFromParcel(parcel: Parcel): BCLimitVelocity {
            // The left-to-right evaluation of the arguments keeps p1h first, matching
            // writeToParcel.
            return BCLimitVelocity(parcel.readInt(), parcel.readInt())
        }

        override fun newArray(size: Int): Array<BCLimitVelocity?> {
            return arrayOfNulls(size)
        }
    }
}
