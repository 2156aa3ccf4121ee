/*
 * Lists the transaction types, each paired with a wire string in value, and makes them Parcelable
 * by writing the constant's name.
 */
package at.privatra.sdk.token

import android.os.Parcel
import android.os.Parcelable

/**
 * The type of a VMT/POS/ECM transaction.
 *
 * @property value string value of the transaction type
 */
enum class BCTransactionType(val value: String) : Parcelable {
    UNKNOWN("unknown"),
    ECM("ecom"),
    POS("pos"),
    VMT("vending");

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The enum name is written, not value, so that createFromParcel can restore the constant
        // with valueOf.
        parcel.writeString(name)
    }

    companion object CREATOR : Parcelable.Creator<BCTransactionType> {
        override fun createFromParcel(parcel: Parcel): BCTransactionType {
            // The string read back must be non-null and match a constant name exactly; otherwise
            // !! or valueOf throws.
            return valueOf(parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<BCTransactionType?> {
            return arrayOfNulls(size)
        }
    }
}
