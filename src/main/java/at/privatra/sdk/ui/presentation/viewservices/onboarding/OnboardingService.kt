/*
 * Declares an onboarding service type with no members and an implementation built from a context
 * and the notification, provider, card and progress components, each kept as a private property.
 */
package at.privatra.sdk.ui.presentation.viewservices.onboarding

import android.content.Context
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.presentation.viewservices.progress.ProgressService

/**
 * Onboarding of new cards.
 */
internal interface OnboardingService

internal class OnboardingServiceImpl(
    private val context: Context,
    private val notificationRepository: NotificationRepository,
    private val providerRepository: ProviderRepository,
    private val cardRepository: CardRepository,
    private val progressService: ProgressService
) : OnboardingService
