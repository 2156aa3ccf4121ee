/*
 * Manages a "webviewfiles" directory under the app's files dir for temporary .jpg files.
 * createTempWebviewFile makes a uniquely named file there and exposes it through FileProvider with
 * the package name plus ".fileprovider" as authority, and cleanWebviewFilesDir deletes the
 * directory's entries. Both go through getWebviewFilesDir, which creates the directory when
 * needed.
 */
package dk.oblarel.venue.widget.webview

import android.content.Context
import android.net.Uri

import androidx.core.content.FileProvider

import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.io.File
import java.util.UUID

import timber.log.Timber

class VenueWebViewHelper {

    companion object {
        @JvmStatic
        fun cleanWebviewFilesDir(context: Context) {
            val webviewFilesDir = getWebviewFilesDir(context)
            // list() gives null if the directory is missing or unreadable, so nothing is deleted
            // then, and failed deletes are ignored.
            webviewFilesDir.list()?.forEach {
                val file = File(webviewFilesDir, it)
                file.delete()
            }
        }

        private fun getWebviewFilesDir(context: Context): File {
            val path = context.filesDir
            val outputDir = File(path, "webviewfiles")

            // A failure is only logged and the File returned anyway, so createTempFile then throws
            // and createTempWebviewFile returns null.
            if (!outputDir.exists() && !outputDir.mkdir()) {
                Timber.e("Unable to create directory for temp webview files")
                FirebaseCrashlytics.getInstance().log("Unable to create directory for temp webview files")
            }
            return outputDir
        }

        @JvmStatic
        fun createTempWebviewFile(context: Context): Uri? {
            var fileUri: Uri? = null
            try {
                val outputDir = getWebviewFilesDir(context)
                val outputFile = File.createTempFile(UUID.randomUUID().toString(), ".jpg", outputDir)
                fileUri = FileProvider.getUriForFile(context, context.applicationContext.packageName + ".fileprovider",outputFile)
            } catch (e : Exception) {
                Timber.e(e)
                FirebaseCrashlytics.getInstance().log("Unable to create temp local file for video")
            }
            return fileUri
        }
    }
}
