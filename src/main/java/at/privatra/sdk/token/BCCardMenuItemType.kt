package at.privatra.sdk.token

import android.os.Parcel
import android.os.Parcelable

/**
 * Type of the item is used to render a correct view component in UI
 * (like button component, switch component etc...)
 *
 */
enum class BCCardMenuItemType : Parcelable {
    /**
     * Simple information message
     */
    INFO,

    /**
     * Represents external link
     */
    URL,

    /**
     * Represents toggle switch
     */
    TOGGLE,

    /**
     * Represents button which executes some API call (like `Unfreeze Card` button)
     */
    CUSTOM_ACTION,

    /**
     * Same behaviour like [BCCardMenuItemType.CUSTOM_ACTION] but button should be highlighted with different color (like red in case `Cancel Membership`)
     */
    CUSTOM_ACTION_WARNING;

    override fun describeContents() = 0

    /**
     * The constant is stored by name, so renaming a constant breaks reading any parcel written
     * with the old name.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(name)
    }

    companion object CREATOR : Parcelable.Creator<BCCardMenuItemType> {
        /**
         * A null string fails at `!!`, and an unknown name makes valueOf throw
         * IllegalArgumentException.
         */
        override fun createFromParcel(parcel: Parcel): BCCardMenuItemType =
            valueOf(parcel.readString()!!)

        override fun newArray(size: Int): Array<BCCardMenuItemType?> {
            return arrayOfNulls(size)
        }
    }
}
