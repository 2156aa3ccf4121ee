package at.privatra.sdk.token

import java.util.Locale
import java.util.Objects

/**
 * The supported languages represented by their respective [Locale].
 * @param locale the locale belonging to the language
 */
internal enum class BCLanguage(val locale: Locale) {
    /**
     * Matching compares the constant name with locale.language, ignoring case. So names must equal
     * the ISO language codes; for example, EN matches Locale("en", "US").
     */
    EN(Objects.requireNonNull(Locale.ENGLISH, "ENGLISH must not be null")),
    DE(Objects.requireNonNull(Locale.GERMAN, "GERMAN must not be null")),
    IT(Objects.requireNonNull(Locale.ITALIAN, "ITALIAN must not be null"));

    /**
     * Compares the current [BCLanguage] with the given locale.
     * @param locale the locale to be compared with
     * @return true if the current [BCLanguage] matches the given locale, otherwise false
     */
    fun compareTo(locale: Locale) = name.compareTo(locale.language, ignoreCase = true) == 0
}
