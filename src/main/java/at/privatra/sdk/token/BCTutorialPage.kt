/*
 * Carries a tutorial page and its buttons as Parcelable and Serializable values. writeToParcel
 * writes the fields in a fixed order, and the private Parcel helpers put presence flags in front
 * of nullable color ints and buttons. Each CREATOR reads the fields back in exactly that order.
 */
package at.privatra.sdk.token

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

/**
 * One page of the tutorial. Colors are color ints; null means the UI's default.
 */
data class BCTutorialPage(
    val title: String?,
    val titleColor: Int?,
    val message: String?,
    val imageUrl: String?,
    val fontColor: Int?,
    val primaryButton: BCTutorialPageButton?,
    val secondaryButton: BCTutorialPageButton?
) : Parcelable, Serializable {

    override fun describeContents() = 0

    /**
     * Nullable ints and buttons are preceded by a 1/0 presence flag; createFromParcel reads in
     * the same order.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(title)
        out.writeNullableInt(titleColor)
        out.writeString(message)
        out.writeString(imageUrl)
        out.writeNullableInt(fontColor)
        out.writeButton(primaryButton, flags)
        out.writeButton(secondaryButton, flags)
    }

    companion object CREATOR : Parcelable.Creator<BCTutorialPage> {
        override fun createFromParcel(parcel: Parcel): BCTutorialPage = parcel.run {
            // Kotlin evaluates named arguments in the order they are written, so this list must
            // stay in the same order as writeToParcel; swapping message and imageUrl here would
            // silently swap their values.
            BCTutorialPage(
                title = readString(),
                titleColor = readNullableInt(),
                message = readString(),
                imageUrl = readString(),
                fontColor = readNullableInt(),
                primaryButton = if (readInt() == 0) null else BCTutorialPageButton.createFromParcel(this),
                secondaryButton = if (readInt() == 0) null else BCTutorialPageButton.createFromParcel(this)
            )
        }

        override fun newArray(size: Int): Array<BCTutorialPage?> = arrayOfNulls(size)
    }
}

/**
 * A button of a tutorial page.
 */
data class BCTutorialPageButton(
    val title: String?,
    val backgroundColor: Int?,
    val fontColor: Int?,
    val url: String?,
    val action: BCTutorialButtonAction
) : Parcelable, Serializable {

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(title)
        out.writeNullableInt(backgroundColor)
        out.writeNullableInt(fontColor)
        out.writeString(url)
        // The action travels by its constant name and is read back with valueOf, which throws
        // IllegalArgumentException if the name no longer matches a constant.
        out.writeString(action.name)
    }

    companion object CREATOR : Parcelable.Creator<BCTutorialPageButton> {
        override fun createFromParcel(parcel: Parcel): BCTutorialPageButton = parcel.run {
            BCTutorialPageButton(
                title = readString(),
                backgroundColor = readNullableInt(),
                fontColor = readNullableInt(),
                url = readString(),
                action = BCTutorialButtonAction.valueOf(readString()!!)
            )
        }

        override fun newArray(size: Int): Array<BCTutorialPageButton?> = arrayOfNulls(size)
    }
}

/**
 * What a tutorial button does; the constants match BCTokenDtoTutorialButtonAction by name.
 */
enum class BCTutorialButtonAction { NEXT, SKIP, OPEN_URL }

private fun Parcel.writeNullableInt(value: Int?) {
    if (value == null) {
        writeInt(0)
    } else {
        // Example: a titleColor of 0xFFFF0000 writes 1 and then -65536, while null writes only 0,
        // so the reader must check the flag before reading a value.
        writeInt(1)
        writeInt(value)
    }
}

/**
 * The flag has to be read before the value; a 0 flag consumes no further int, which matches
 * writeNullableInt.
 */
private fun Parcel.readNullableInt(): Int? = if (readInt() == 0) null else readInt()

private fun Parcel.writeButton(button: BCTutorialPageButton?, flags: Int) {
    if (button == null) {
        writeInt(0)
    } else {
        writeInt(1)
        // The button's fields follow its flag directly, which is why the page's createFromParcel
        // reads the flag itself before calling BCTutorialPageButton.createFromParcel.
        button.writeToParcel(this, flags)
    }
}
