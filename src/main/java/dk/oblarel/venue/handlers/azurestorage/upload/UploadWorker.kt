/*
 * Runs one video upload as WorkManager coroutine work. doWork reads a URI from the input data,
 * derives a filename and runs doUpload in an async job. doUpload streams the file through
 * AzureStorageRestHandler while posting progress notifications under a random id, then deletes the
 * local file and shows a finished notification. If the job ends with an uncaught throwable, the
 * completion handler runs the same failure cleanup. mNotificationManager is only assigned at the
 * start of doUpload, and every notification method depends on it. Every builder posts to the
 * channel id that createChannel registers.
 */
package dk.oblarel.venue.handlers.azurestorage.upload

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.os.Build

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import com.google.firebase.crashlytics.FirebaseCrashlytics

import dk.oblarel.venue.R
import dk.oblarel.venue.handlers.azurestorage.AzureStorageHelper
import dk.oblarel.venue.handlers.azurestorage.AzureStorageRestHandler

import kotlin.math.roundToInt
import kotlin.random.Random

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking

import timber.log.Timber

/**
 * Uploads a video to Azure Storage as foreground work, showing progress notifications.
 */
class UploadWorker(context: Context, parameters: WorkerParameters) : CoroutineWorker(context, parameters) {
    companion object {
        const val EXTRAS_URI = ""
    }

    /**
     * This is assigned in doUpload. Calling a notification method before that throws an
     * uninitialized-property error.
     */
    private lateinit var mNotificationManager: NotificationManager

    /**
     * Result.success() is returned whenever the upload job completes normally, including after
     * doUpload has caught a failure and reported it through a notification.
     */
    override suspend fun doWork(): Result = coroutineScope {
        val uri = Uri.parse(inputData.getString(EXTRAS_URI))
        val filename = AzureStorageHelper.filenameFactory(applicationContext, uri)
        // One random id is shared by the foreground notification and every progress update, so
        // each update replaces the previous one.
        val notificationId = Random.nextInt()

        val uploadJob = async {
            doUpload(videoUri = uri, filename = filename, notificationId = notificationId)
        }
        // The handler acts only when the job ends with a throwable. runBlocking is needed because
        // a completion handler cannot suspend, and setResultFailure is a suspend function.
        uploadJob.invokeOnCompletion { exception ->
            exception?.run {
                val message = exception.message ?: "Completion exception: $exception"
                FirebaseCrashlytics.getInstance().log(message)
                Timber.e(message)
                runBlocking {
                    setResultFailure(videoUri = uri, filename = filename, notificationId = notificationId)
                }
            }
        }
        // await rethrows any throwable the job ended with, so in that case doWork throws instead
        // of returning success.
        uploadJob.await()

        Result.success()
    }

    internal suspend fun doUpload(videoUri: Uri, filename: String, notificationId: Int) {
        try {
            // This must come first, because createForegroundInfo calls createChannel, which uses
            // the manager.
            mNotificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val foregroundInfo = createForegroundInfo(notificationId = notificationId)
            setForeground(foregroundInfo)

            val source = AzureStorageHelper.getInputReaderFromUri(applicationContext, videoUri)
            // Each progress value is passed straight to showUploadProgressNotification and is
            // drawn as a bar out of 100.
            val success = AzureStorageRestHandler.uploadFile(
                filename = filename,
                source = source,
                updateFunction = { progress: Double -> showUploadProgressNotification(notificationId, progress) }
            )

            if (success) setResultSuccess(videoUri, filename, notificationId) else setResultFailure(videoUri, filename, notificationId)
        } catch(e: Exception) {
            val message = e.message ?: "Unhandled exception: $e"
            FirebaseCrashlytics.getInstance().log(message)
            Timber.e(e)
            setResultFailure(videoUri, filename, notificationId)
        }
    }

    /**
     * On success only the local copy is deleted, and the uploaded blob is kept.
     */
    private fun setResultSuccess(videoUri: Uri, filename: String, notificationId: Int) {
        AzureStorageHelper.deleteLocalFile(applicationContext, videoUri)
        val message = applicationContext.getString(R.string.notification_video_upload_finished)
        showUploadFinishedNotification(notificationId = notificationId, message = message)
    }

    /**
     * On failure both the local file and the remote file are deleted. A false result from the
     * remote delete is logged, not thrown, and the failed notification is still shown.
     */
    internal suspend fun setResultFailure(videoUri: Uri, filename: String, notificationId: Int) {
        AzureStorageHelper.deleteLocalFile(applicationContext, videoUri)
        val deleted = AzureStorageRestHandler.deleteFile(filename)
        if(!deleted) {
            val message = "Failed to delete file on Azure after a failed upload. Will cause an invalid file to exist on Azure Storage"
            Timber.w(message)
            FirebaseCrashlytics.getInstance().log(message)
        }
        val message = applicationContext.getString(R.string.notification_video_upload_failed)
        showUploadFinishedNotification(notificationId = notificationId, message = message)
    }

    /**
     * The progress value is rounded to the nearest whole number, so 42.6 shows as 43 on a bar
     * whose maximum is 100.
     */
    internal fun showUploadProgressNotification(notificationId: Int, progress: Double) {
        val notification = notificationBuilderFactory()
            .addCancelButton()
            .setProgress(100, progress.roundToInt(), false)
            .build()
        mNotificationManager.notify(notificationId, notification)
    }

    /**
     * The ongoing progress notification is cancelled first. The result is then posted under a new
     * random id as a dismissible, auto-cancelling notification.
     */
    private fun showUploadFinishedNotification(notificationId: Int, message: String) {
        mNotificationManager.cancel(notificationId)
        val notification = notificationBuilderFactory()
            .setOngoing(false)
            .setContentText(message)
            .setAutoCancel(true)
        mNotificationManager.notify(Random.nextInt(), notification.build())
    }

    private fun createForegroundInfo(notificationId: Int): ForegroundInfo {
        // Channels exist only from API 26, and on those versions a notification needs its channel
        // registered before it is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel()
        }
        val notification = notificationBuilderFactory().addCancelButton()
        return ForegroundInfo(notificationId, notification.build())
    }

    private fun NotificationCompat.Builder.addCancelButton(): NotificationCompat.Builder {
        // id is this worker's WorkRequest id, so the intent cancels only this upload's work.
        val intent = WorkManager.getInstance(applicationContext).createCancelPendingIntent(id)
        addAction(android.R.drawable.ic_delete, applicationContext.getString(R.string.button_cancel), intent)
        return this
    }

    private fun notificationBuilderFactory(): NotificationCompat.Builder {
        // This channel id string must match the one registered in createChannel.
        return NotificationCompat.Builder(applicationContext, "VIDEO_UPLOAD_CHANNEL_ID")
            .setContentTitle(applicationContext.resources.getString(R.string.notification_video_upload_title))
            .setTicker(applicationContext.resources.getString(R.string.notification_video_upload_title))
            .setContentText(applicationContext.resources.getString(R.string.notification_video_upload_message))
            .setSmallIcon(R.mipmap.ic_launcher_round)
            .setOngoing(true)
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        val name = applicationContext.resources.getString(R.string.notification_video_upload_title)
        val description = applicationContext.resources.getString(R.string.notification_video_upload_title)
        // Low importance shows the notification without making a sound, so frequent progress
        // updates stay quiet.
        val importance = NotificationManager.IMPORTANCE_LOW
        val channel = NotificationChannel("VIDEO_UPLOAD_CHANNEL_ID", name, importance)
        channel.description = description
        // Register the channel with the system
        mNotificationManager.createNotificationChannel(channel)
    }
}
