/*
 * Turns a local content URI into something blob storage can take: a blob name placed under the
 * selected club, a stream of its bytes, and removal of the local entry. Each step goes through the
 * context's ContentResolver.
 */
package dk.oblarel.venue.handlers.azurestorage

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

import dk.oblarel.venue.services.configuration.ClubConfigurationService

import java.io.FileNotFoundException
import java.io.InputStream

import timber.log.Timber

object AzureStorageHelper {

    /**
     * The blob name: the selected club's venue id as folder, then the file's display name (its
     * last path segment when the provider gives none).
     */
    fun filenameFactory(context: Context, uri: Uri): String {
        // A failed query, a null cursor or an empty cursor gives null, and the name falls back to
        // the last path segment.
        val displayName = try {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        } catch (e: Exception) {
            null
        }
        val venueId = ClubConfigurationService.getSelectedClub(context)?.venueId
        return "$venueId/${displayName ?: uri.lastPathSegment}"
    }

    fun getInputReaderFromUri(context: Context, uri: Uri): InputStream {
        // A null stream becomes FileNotFoundException, so callers always get a stream or an
        // exception.
        return context.contentResolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())
    }

    fun deleteLocalFile(context: Context, uri: Uri) {
        try {
            context.contentResolver.delete(uri, null, null)
        } catch (e: Exception) {
            Timber.w(e, "Unable to delete local file $uri")
        }
    }
}
