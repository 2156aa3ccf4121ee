/*
 * Pairs a PinService interface that declares no members with a single implementation built from
 * its constructor arguments.
 */
package at.privatra.sdk.ui.presentation.viewservices.pin

import android.content.Context
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.pin.PinRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.business.user.UserRepository

/**
 * The PIN flow as the welcome and legal screens start it.
 */
internal interface PinService

/**
 * Keeps the context and the notification, user, settings and PIN repositories as private
 * properties, and declares nothing beyond what PinService has.
 */
internal class PinServiceImpl(
    private val context: Context,
    private val notificationRepository: NotificationRepository,
    private val userRepository: UserRepository,
    private val settingsRepository: SettingsRepository,
    private val pinRepository: PinRepository
) : PinService
