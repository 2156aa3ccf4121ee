package at.privatra.sdk.token

import androidx.core.os.LocaleListCompat
import java.util.Locale

private fun pickFallbackLanguage(availableLanguages: List<BCLanguage>): BCLanguage {
    // Prefers EN when it is offered, otherwise the first entry; an empty list throws
    // NoSuchElementException.
    return availableLanguages.find { it == BCLanguage.EN } ?: availableLanguages.first()
}

fun getCurrentLanguage(availableLanguages: List<BCLanguage>): BCLanguage {
    val currentLocales = getCurrentLocaleList(availableLanguages)

    // Index 0 is always present because getCurrentLocaleList adds a fallback locale when no device
    // locale matches.
    return availableLanguages.find { it.compareTo(currentLocales[0]) }
        ?: pickFallbackLanguage(availableLanguages)
}

fun getCurrentLocaleList(availableLanguages: List<BCLanguage>): LocaleListCompat {
    val currentLocales = mutableListOf<Locale>()

    val deviceLocales = LocaleListCompat.getDefault()

    for (i in 0 until deviceLocales.size()) {
        val locale = deviceLocales[i]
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
