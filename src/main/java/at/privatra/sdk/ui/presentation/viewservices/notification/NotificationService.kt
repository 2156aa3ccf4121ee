/*
 * Posts a title-only notification on the "privatra" channel and creates that channel first on API
 * 26 and above, where notifications need one.
 */
package at.privatra.sdk.ui.presentation.viewservices.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Local (system) notifications of the SDK, such as a confirmed payment.
 */
internal interface NotificationService {
    fun showNotification(context: Context, title: String)
}

internal class NotificationServiceImpl : NotificationService {
    /**
     * Raised after each post, so every notification gets its own id and none replaces an earlier
     * one; each new instance starts again at 1.
     */
    private var nextId = 1

    override fun showNotification(context: Context, title: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists leaves it as it is, so the call can repeat on
            // every post.
            context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT))
        }
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_more)
            .setContentTitle(title)
            .setAutoCancel(true)
            .build()
        // notify throws SecurityException when the app may not post notifications, and the
        // notification is then dropped without a report.
        try {
            NotificationManagerCompat.from(context).notify(nextId++, notification)
        } catch (e: SecurityException) {
            // notifications not permitted
        }
    }

    private companion object {
        const val CHANNEL_ID = "privatra"
    }
}
