package at.privatra.sdk.ui.presentation.viewservices.device

import android.content.Context
import android.media.RingtoneManager
import android.os.Vibrator
import at.privatra.sdk.ui.business.user.UserRepository

/**
 * Sound and vibration, as the user's settings allow.
 */
internal interface DeviceService {
    fun notifyUser()
}

internal class DeviceServiceImpl(private val context: Context, private val userRepository: UserRepository) : DeviceService {
    @Suppress("DEPRECATION")
    override fun notifyUser() {
        if (userRepository.canVibrate) {
            (context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator)?.vibrate(VIBRATION_MILLIS)
        }
        if (userRepository.canPlaySound) {
            RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))?.play()
        }
    }

    private companion object {
        const val VIBRATION_MILLIS = 200L
    }
}
