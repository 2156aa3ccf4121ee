/*
 * Routes navigation requests from view models to the SDK's root fragment and works in that
 * fragment's child fragment manager. Screens replace each other in the bcui_privatra_container,
 * and some are pushed on the back stack; bottom sheets are shown as dialog fragments above them.
 * Requests come in directly through executeNavigationRequest or from a subscribed ViewRequest
 * stream, which is moved to the main thread first. dispose ends every stream subscription.
 */
package at.privatra.sdk.ui.presentation.viewservices.navigation

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import at.privatra.sdk.token.BCTutorial
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.BCUiDialogModel
import at.privatra.sdk.ui.business.models.BottomSheetModel
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.features.bluebuy.BCUiBluebuyFragment
import at.privatra.sdk.ui.features.bottomsheet.BCUiBottomSheetFragment
import at.privatra.sdk.ui.features.dialog.BCUiDialogFragment
import at.privatra.sdk.ui.features.payment.BCUiPaymentFragmentImpl
import at.privatra.sdk.ui.features.pin.BCUiPinFragment
import at.privatra.sdk.ui.features.privatra.BCUiPrivatraFragment
import at.privatra.sdk.ui.features.scan.BCUiScanFragment
import at.privatra.sdk.ui.features.tutorial.BCUiTutorialFragmentImpl
import at.privatra.sdk.ui.presentation.viewservices.ViewRequest
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.io.Serializable

/**
 * Where a view model asks the SDK's root screen to go.
 */
internal sealed class NavigationRequest

/**
 * Closes the topmost open sheet; with none open it pops the back stack, and with an empty stack it
 * finishes the host activity.
 */
internal class BackNavigationRequest : NavigationRequest()

/**
 * Dismisses only the topmost sheet and, unlike BackNavigationRequest, does nothing when no sheet
 * is open.
 */
internal object BackBottomSheetNavigationRequest : NavigationRequest()

internal class BluebuyNavigationRequest(val title: String, val accountName: String) : NavigationRequest()

internal class BottomSheetDialogNavigationRequest(val title: String, val model: BCUiDialogModel) : NavigationRequest()

internal class BottomSheetNavigationRequest(val model: BottomSheetModel) : NavigationRequest()

/**
 * Dismisses every open sheet and leaves the screen below untouched.
 */
internal object DismissBottomSheets : NavigationRequest()

/**
 * Dismisses the sheets, pops the whole back stack and removes the screen that was in the container
 * when the request ran.
 */
internal class RootNavigationRequest : NavigationRequest()

internal object ScanNavigationRequest : NavigationRequest()

internal class TutorialNavigationRequest(val tutorial: BCTutorial) : NavigationRequest()

/**
 * changePin also chooses the back-stack behaviour: true pushes the pin screen so back returns to
 * the previous screen, false replaces the previous screen for good.
 */
internal class PinNavigationRequest(val changePin: Boolean = false) : NavigationRequest()

/**
 * Opens the payment screen without a confirmation and without a back-stack entry.
 */
internal object CardNavigationRequest : NavigationRequest()

/** A payment or merchant token the user is asked to confirm. */
internal class PaymentNavigationRequest(val confirmation: Serializable) : NavigationRequest()

internal interface NavigationService : Disposable {
    /**
     * Fragment transactions must run on the main thread, so direct callers need to be on it; the
     * stream path moves there on its own.
     */
    fun executeNavigationRequest(request: NavigationRequest)
    fun subscribeViewRequest(request: ViewRequest<NavigationRequest>)
}

/**
 * Shows the SDK's screens in the root screen's container, bottom sheets above them.
 */
internal class NavigationServiceImpl(
    fragment: Fragment,
    private val providerRepository: ProviderRepository
) : NavigationService {
    /**
     * Walks up through parentFragment until a BCUiPrivatraFragment turns up. A fragment nested
     * inside the root resolves to the root, and with no match the given fragment itself serves as
     * root.
     */
    private val root: Fragment = generateSequence(fragment) { it.parentFragment }.firstOrNull { it is BCUiPrivatraFragment } ?: fragment
    private val disposables = CompositeDisposable()
    /**
     * A getter, so it reads the root's child manager afresh on each use.
     */
    private val manager: FragmentManager get() = root.childFragmentManager
    /**
     * Recomputed on each access in the manager's order; the code treats the last entry as the
     * topmost sheet.
     */
    private val sheets get() = manager.fragments.filterIsInstance<BCUiBottomSheetFragment>()

    override fun subscribeViewRequest(request: ViewRequest<NavigationRequest>) {
        disposables.add(request.requests.observeOn(AndroidSchedulers.mainThread()).subscribe { executeNavigationRequest(it) })
    }

    override fun executeNavigationRequest(request: NavigationRequest) {
        // Requests that arrive while the root is not added are dropped.
        if (!root.isAdded) return
        when (request) {
            is BackNavigationRequest -> when {
                // An open sheet comes first: back closes it before the screen stack is touched.
                sheets.isNotEmpty() -> sheets.last().dismiss()
                // popBackStack is queued, so the previous screen returns once the manager runs its
                // pending transactions.
                manager.backStackEntryCount > 0 -> manager.popBackStack()
                else -> root.activity?.finish()
            }
            // lastOrNull makes this do nothing when no sheet is open.
            BackBottomSheetNavigationRequest -> sheets.lastOrNull()?.dismiss()
            DismissBottomSheets -> sheets.forEach { it.dismiss() }
            is BottomSheetNavigationRequest -> BCUiBottomSheetFragment.createInstance(request.model).show(manager, null)
            is BottomSheetDialogNavigationRequest -> BCUiBottomSheetFragment.createInstance(
                BottomSheetModel(request.title).apply { content = BCUiDialogFragment.createInstance(request.model) }
            ).show(manager, null)
            is RootNavigationRequest -> {
                sheets.forEach { it.dismiss() }
                // A null name with POP_BACK_STACK_INCLUSIVE queues a pop of every back-stack
                // entry.
                manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                manager.findFragmentById(R.id.bcui_privatra_container)?.let {
                    // commitAllowingStateLoss lets the removal run after the state was saved,
                    // without an IllegalStateException.
                    manager.beginTransaction().remove(it).commitAllowingStateLoss()
                }
            }
            is TutorialNavigationRequest -> show(BCUiTutorialFragmentImpl.createInstance(request.tutorial), false)
            is PinNavigationRequest -> show(BCUiPinFragment.createInstance(request.changePin), request.changePin)
            // Passing null opens the payment screen without a confirmation to show.
            CardNavigationRequest -> show(BCUiPaymentFragmentImpl.createInstance(null), false)
            is PaymentNavigationRequest -> show(BCUiPaymentFragmentImpl.createInstance(request.confirmation), true)
            // The scan screen goes on the back stack, so back returns to the screen it replaced.
            ScanNavigationRequest -> show(BCUiScanFragment(), true)
            is BluebuyNavigationRequest -> show(BCUiBluebuyFragment.createInstance(request.title, request.accountName), true)
        }
    }

    private fun show(fragment: Fragment, addToBackStack: Boolean) {
        // replace removes whatever the container holds. With a back-stack entry, a pop restores
        // the previous screen; without one, that screen is gone.
        manager.beginTransaction().replace(R.id.bcui_privatra_container, fragment).apply {
            // commitAllowingStateLoss does not throw after the state is saved, but the transaction
            // can be lost if the state is restored.
            if (addToBackStack) addToBackStack(null)
        }.commitAllowingStateLoss()
    }

    override fun dispose() = disposables.dispose()

    override fun isDisposed() = disposables.isDisposed
}
