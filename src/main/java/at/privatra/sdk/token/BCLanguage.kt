package at.privatra.sdk.token

import androidx.core.os.LocaleListCompat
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

private fun pickFallbackLanguage(availableLanguages: List<BCLanguage>): BCLanguage {
    // Prefers EN when it is offered, otherwise the first entry; an empty list throws
    // NoSuchElementException.
    return availableLanguages.find { it == BCLanguage.EN } ?: availableLanguages.first()
}

internal fun getCurrentLanguage(availableLanguages: List<BCLanguage>): BCLanguage {
    val currentLocales = getCurrentLocaleList(availableLanguages)

    // Index 0 is always present because getCurrentLocaleList adds a fallback locale when no device
    // locale matches.
    return currentLocales[0]?.let { locale -> availableLanguages.find { it.compareTo(locale) } }
        ?: pickFallbackLanguage(availableLanguages)
}

internal fun getCurrentLocaleList(availableLanguages: List<BCLanguage>): LocaleListCompat {
    val currentLocales = mutableListOf<Locale>()

    val deviceLocales = LocaleListCompat.getDefault()

    for (i in 0 until deviceLocales.size()) {
        val locale = deviceLocales[i] ?: continue
        // keep only device locales that match one of the available languages
        val isSupported = availableLanguages.any { lang -> lang.compareTo(locale) }
        if (isSupported) {
            currentLocales.add(locale)
        }
    }

    // Ensures the returned list is never empty, so callers can read element 0.
    if (currentLocales.isEmpty()) {
        currentLocales.add(pickFallbackLanguage(availableLanguages).locale)
    }

    return LocaleListCompat.create(*currentLocales.toTypedArray())
}
