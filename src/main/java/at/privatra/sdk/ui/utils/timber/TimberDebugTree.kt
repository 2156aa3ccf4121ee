package at.privatra.sdk.ui.utils.timber

import timber.log.Timber

/**
 * Debug log tree of the UI SDK; tags lines with the SDK's prefix.
 */
class TimberDebugTree : Timber.DebugTree() {
    override fun createStackElementTag(element: StackTraceElement): String? =
        "BCUi:" + super.createStackElementTag(element)
}
