/*
 * Saves one WebContentContainer through StorageHandler and reads it back. Both calls use the
 * single file name FILE_WEB_CONTENT.
 */
package dk.oblarel.venue.services.webcontent

import android.content.Context
import dk.oblarel.venue.handlers.StorageHandler
import dk.oblarel.venue.models.venueapi.WebContentContainer

/**
 * Keeps the selected club's text pages (impressum, about the app, terms).
 */
object WebContentService {
    private const val FILE_WEB_CONTENT = "FILE_WEB_CONTENT"

    @JvmStatic
    fun setWebContent(context: Context, container: WebContentContainer) {
        StorageHandler.getInstance(context).saveFile(WebContentContainer::class.java, container, FILE_WEB_CONTENT)
    }

    /**
     * Nullable, so callers must handle a null result, for example when nothing has been saved.
     */
    @JvmStatic
    fun getWebContent(context: Context): WebContentContainer? =
        StorageHandler.getInstance(context).readFile(WebContentContainer::class.java, FILE_WEB_CONTENT)
}
