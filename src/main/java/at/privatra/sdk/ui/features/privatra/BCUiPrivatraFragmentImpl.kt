package at.privatra.sdk.ui.features.privatra

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import at.privatra.sdk.token.BCCardMenuSectionItem
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.BCUiSdk
import at.privatra.sdk.ui.features.provider.BCUiContextProviderImpl
import at.privatra.sdk.ui.injection.InjectionModules
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.viewservices.message.MessageService
import at.privatra.sdk.ui.presentation.viewservices.navigation.BackNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationService
import at.privatra.sdk.ui.presentation.viewservices.permission.PermissionService
import at.privatra.sdk.ui.presentation.viewservices.progress.ProgressService
import at.privatra.sdk.ui.presentation.viewservices.statusbar.StatusBarColorManager
import at.privatra.sdk.ui.utils.timber.TimberDebugTree

import io.reactivex.disposables.CompositeDisposable

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.stateViewModel
import org.koin.core.parameter.parametersOf

import timber.log.Timber

/**
 * Main fragment for the privatra ui, root of sdk.
 */
internal class BCUiPrivatraFragmentImpl : BCUiPrivatraFragment(), KoinComponent {
    private val viewModel: BCUiPrivatraViewModel by stateViewModel()
    private val navigationService: NavigationService by inject { parametersOf(this) }
    private val messageService: MessageService by inject { parametersOf(this) }
    private val progressService: ProgressService by inject { parametersOf(this) }
    private val permissionService: PermissionService by inject { parametersOf(this) }
    private val statusBarColorManager: StatusBarColorManager by inject { parametersOf(this) }
    private lateinit var disposables: CompositeDisposable

    init {
        // One tree for every instance, so each log line is written once.
        if (Timber.forest().none { it is TimberDebugTree }) {
            Timber.plant(TimberDebugTree())
        }
    }

    // region AndroidComponent

    override fun onBackPressed(): Boolean {
        // Always consumes the back press; the navigation service decides where to go.
        navigationService.executeNavigationRequest(BackNavigationRequest())
        return true
    }

    // endregion

    // region Fragment lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {

        // Koin modules are set up before super.onCreate and before any injected property above is
        // first read.
        InjectionModules.init(requireContext())
        super.onCreate(savedInstanceState)

        activity?.setTheme(R.style.BCUi_Theme)

        // Window.statusBarColor exists only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Kept in the companion and set only while null, so a second instance does not
            // overwrite the first recorded color with one set by the SDK.
            if (StatusBarColorManager.rollbackColor == null) {
                StatusBarColorManager.rollbackColor = activity?.window?.statusBarColor

            }
        }

        // Created here, so onDestroy relies on onCreate having run first.
        disposables = CompositeDisposable()

        lifecycle.addObserver(statusBarColorManager)

        // NavigationService
        navigationService.subscribeViewRequest(viewModel.navigationRequest)
        // MessageService
        messageService.subscribeMessageRequests(viewModel.messageRequest)
        // PermissionService
        permissionService.subscribePermissionRequest(viewModel.permissionRequest)
        // ProgressService
        viewModel.progressService = progressService

        // These services are disposed together in onDestroy.
        disposables.addAll(navigationService, messageService, permissionService)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.bcui_fragment_privatra, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Replaced with the current activity each time the view is created.
        BCUiSdk.setContextProvider(BCUiContextProviderImpl(requireActivity()))
        // The loading view is shown above the screens while progress is visible.
        disposables.add(progressService.bind(view as ViewGroup))

        this.arguments?.let {
            bindData(it, viewModel)
        }

        // Runs on every view creation, with or without arguments.
        viewModel.toFirstView()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Only hiding is reported; becoming visible again does nothing here.
        if (hidden) {
            // Notify view model.
            viewModel.onPause()
        }
    }

    override fun onDestroy() {

        // Cancel permission request (if any pending).
        permissionService.dispose()
        disposables.dispose()

        super.onDestroy()
    }

    // endregion

    companion object {

        /**
         * Bind data passed as fragment arguments to the view model.
         *
         * @param bundle Bundle to extract data from.
         */
        private fun bindData(bundle: Bundle, model: BCUiPrivatraViewModel) {
            // Key must match the one used in createInstance; a missing key gives null.
            model.initialize(bundle.getParcelableArrayList("EXTRA_MENU_ITEMS"))
        }

        /**
         * Creates and returns a new instance of a [BCUiPrivatraFragment].
         *
         * @param additionalSettingItems Provide a list of [BCCardMenuSectionItem] to be added to the default settings menu items, if any.
         * @return New [BCUiPrivatraFragment] as [Fragment].
         */
        fun createInstance(additionalSettingItems: List<BCCardMenuSectionItem>? = null): BCUiPrivatraFragment {

            val fragment = BCUiPrivatraFragmentImpl()

            additionalSettingItems?.let {
                // Arguments are set only when items are given, so bindData is skipped otherwise.
                fragment.arguments = Bundle(1).apply {
                    // putParcelableArrayList needs an ArrayList, so the list is copied into one.
                    putParcelableArrayList("EXTRA_MENU_ITEMS", ArrayList(it.toMutableList()))
                }
            }

            return fragment
        }
    }
}
