/*
 * Holds the four quote-stripped query values PrivatraUrlParser extracts, as a Parcelable.
 */
package dk.oblarel.venue.widget.webview

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

@Parcelize
data class PrivatraUrlParserResult(
    val request: String,
    val cancel: String,
    val success: String,
    val error: String
) : Parcelable
