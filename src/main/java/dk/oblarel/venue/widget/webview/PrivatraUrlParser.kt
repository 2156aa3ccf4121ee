package dk.oblarel.venue.widget.webview

import android.net.Uri

class PrivatraUrlParser {
    companion object {
        @JvmStatic
        fun  parse(input: String): PrivatraUrlParserResult {
            // Unescapes "&amp;" in any case so HTML-escaped links still split into separate query
            // parameters.
            val uri = Uri.parse(input.replace("&amp;", "&", true))
            // Throws NullPointerException if any of the four parameters is absent. Double quotes
            // are stripped from each value.
            return PrivatraUrlParserResult(
                request = uri.getQueryParameter("code")!!.replace("\"",""),
                cancel = uri.getQueryParameter("x-cancel")!!.replace("\"",""),
                success = uri.getQueryParameter("x-success")!!.replace("\"",""),
                error = uri.getQueryParameter("x-error")!!.replace("\"",""))

        }
    }
}
