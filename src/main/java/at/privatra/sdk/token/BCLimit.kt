/*
 * Carries optional value and velocity limits plus a per-transaction amount, and writes them to and
 * reads them from an Android Parcel. Each nullable nested limit is written as an int flag, 1 when
 * present and 0 when absent, followed by its fields when present. createFromParcel must read the
 * flags and fields in exactly the order writeToParcel writes them.
 */
package at.privatra.sdk.token

import android.os.Parcel
import android.os.Parcelable

data class BCLimit(
    val value: BCLimitValue?,
    val velocity: BCLimitVelocity?,
    val per_tx: Int
): Parcelable{
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: android.os.Parcel, flags: Int) {
        // The flag lets the reader tell null apart from a present object, since a nested object's
        // fields alone can't encode absence.
        value?.let {
            dest.writeInt(1)
            value.writeToParcel(dest, flags)
        } ?: run {
            dest.writeInt(0)
        }
        velocity?.let {
            dest.writeInt(1)
            velocity.writeToParcel(dest, flags)
        } ?: run {
            dest.writeInt(0)
        }
        dest.writeInt(per_tx)
    }

    companion object CREATOR : Parcelable.Creator<BCLimit> {
        override fun createFromParcel(parcel: Parcel): BCLimit {
            // Any nonzero flag counts as present, which matches the 1 written for a present
            // object.
            val containsValue = parcel.readInt() != 0
            val value: BCLimitValue? = if (containsValue) {
                BCLimitValue.CREATOR.createFromParcel(parcel)
            } else null
            val containsVelocity = parcel.readInt() != 0
            val velocity: BCLimitVelocity? = if (containsVelocity) {
                BCLimitVelocity.CREATOR.createFromParcel(parcel)
            } else null
            // per_tx is written last, so it is read only after both optional blocks have been
            // consumed.
            return BCLimit(value, velocity, parcel.readInt())
        }

        override fun newArray(size: Int): Array<BCLimit?> {
            return arrayOfNulls(size)
        }
    }
}
