/*
 * Shows a tutorial as a swipeable pager of pages, with a row of dot tabs that marks the current
 * page in a primary colour. createInstance stores the tutorial in the fragment arguments.
 * onViewCreated copies its pages and colours into the view model, then builds the pager and then
 * the tabs, both of which read those values. The view model's restart and nextPage streams move
 * the pager. Those subscriptions, the adapter, the mediator and the tab listener are all released
 * in onDestroyBindingView, because the fragment can outlive its view.
 */
package at.privatra.sdk.ui.features.tutorial

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat.createBlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

import at.privatra.sdk.token.BCTutorial
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.databinding.BcuiFragmentTutorialBinding
import at.privatra.sdk.ui.features.tutorial.page.TutorialPageFragment
import at.privatra.sdk.ui.injection.InjectionModules
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.binding.viewLifecycleLazy

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayout.OnTabSelectedListener
import com.google.android.material.tabs.TabLayoutMediator

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable

import org.koin.androidx.viewmodel.ext.android.stateViewModel

class BCUiTutorialFragmentImpl :
    BCUiTutorialFragment(),
    KoinComponent {

    /**
     * The delegate is given onDestroyBindingView as its teardown for the view lifecycle.
     * onCreateView assigns the value itself, inflated against the real container.
     */
    private var binding by viewLifecycleLazy(::onDestroyBindingView) {
        BcuiFragmentTutorialBinding.inflate(layoutInflater, null, false)
    }

    /**
     * Holds the pages and pagination colours, which are set once from the arguments and read by
     * both the pager and the tab setup.
     */
    private val viewModel: BCUiTutorialViewModel by stateViewModel()

    /**
     * These three are kept as fields only so that onDestroyBindingView can detach, unset or
     * unregister them.
     */
    private var pagerAdapter: FragmentStateAdapter? = null
    private var tabLayoutMediator: TabLayoutMediator? = null
    private var tabSelectedListener: OnTabSelectedListener? = null

    /**
     * Created in onCreate and disposed in onDestroy, so it spans the fragment's life rather than
     * the view's.
     */
    private lateinit var disposables: CompositeDisposable

    /** The pager's subscriptions, which touch the binding, so they end with the view. */
    private val viewDisposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        InjectionModules.init(requireContext())
        super.onCreate(savedInstanceState)
        activity?.setTheme(R.style.BCUi_Theme)
        disposables = CompositeDisposable()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = BcuiFragmentTutorialBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        arguments?.run {
            // A missing tutorial fails fast with an exception. If arguments itself is null, the
            // block is skipped and the view model keeps the pages it already holds.
            val bcTutorial: BCTutorial = getParcelable(BC_TUTORIAL) ?: throw Exception("Tutorial not set!")
            viewModel.pages = bcTutorial.pages
            viewModel.paginationPrimaryColor = bcTutorial.paginationPrimaryColor
            viewModel.paginationSecondaryColor = bcTutorial.paginationSecondaryColor
        }

        // The order matters: TabLayoutMediator.attach throws if the ViewPager2 has no adapter yet,
        // so the pager must be set up first.
        setupViewPager()
        setupTabLayout()
    }

    private fun onDestroyBindingView() {
        // clear rather than dispose keeps the composite usable for the next view, while stopping
        // pager moves from touching the binding being torn down.
        viewDisposables.clear()
        tabLayoutMediator?.detach()
        tabLayoutMediator = null

        binding.viewPager.adapter = null
        pagerAdapter = null

        tabSelectedListener?.let { binding.tabLayout.removeOnTabSelectedListener(it) }
        tabSelectedListener = null
    }

    private fun setupTabLayout() {
        binding.tabLayout.isEnabled = false

        // Built-in colours are the defaults, and each is replaced only when the tutorial supplies
        // a non-null colour.
        var primaryColor = ContextCompat.getColor(requireContext(), R.color.privatra_blue)

        var secondaryColor = ContextCompat.getColor(requireContext(), R.color.privatra_light_blue)

        viewModel.paginationPrimaryColor?.let {
            primaryColor = it
        }

        viewModel.paginationSecondaryColor?.let {
            secondaryColor = it
        }

        tabLayoutMediator =
            TabLayoutMediator(binding.tabLayout, binding.viewPager) { tab, position ->
                val drawable = ContextCompat.getDrawable(requireContext(), R.drawable.bcui_shape_viewpager_dot)
                // Before any selection event, the first dot gets the primary colour and every
                // other dot the secondary.
                if (position == 0) {
                    drawable?.setColorFilter(
                        createBlendModeColorFilterCompat(
                            primaryColor,
                            BlendModeCompat.SRC_ATOP
                        )
                    )
                } else {
                    drawable?.setColorFilter(
                        createBlendModeColorFilterCompat(
                            secondaryColor,
                            BlendModeCompat.SRC_ATOP
                        )
                    )
                }

                tab.icon = drawable
            }.also {
                it.attach()
            }

        tabSelectedListener =
            object : OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    // Every dot is recoloured on each selection, so exactly the selected one ends
                    // up primary. For example, with 4 pages and index 2 selected, dots 0, 1 and 3
                    // become secondary and dot 2 becomes primary.
                    val tabCount: Int = binding.tabLayout.tabCount
                    for (i in 0 until tabCount) {
                        val currentTab: TabLayout.Tab? = binding.tabLayout.getTabAt(i)
                        val currentDrawable: Drawable? = currentTab?.icon

                        if (currentTab?.isSelected == true) {
                            currentDrawable?.setColorFilter(
                                createBlendModeColorFilterCompat(
                                    primaryColor,
                                    BlendModeCompat.SRC_ATOP
                                )
                            )
                        } else {
                            currentDrawable?.setColorFilter(
                                createBlendModeColorFilterCompat(
                                    secondaryColor,
                                    BlendModeCompat.SRC_ATOP
                                )
                            )
                        }
                    }
                }

                // Nothing is needed here, because onTabSelected repaints all the dots.
                override fun onTabUnselected(tab: TabLayout.Tab) {
                }

                override fun onTabReselected(tab: TabLayout.Tab) {
                }
            }.also {
                binding.tabLayout.addOnTabSelectedListener(it)
            }
    }

    private fun setupViewPager() {
        pagerAdapter =
            object : FragmentStateAdapter(childFragmentManager, viewLifecycleOwner.lifecycle) {
                override fun createFragment(position: Int): Fragment {
                    return TutorialPageFragment.createInstance(viewModel.pages[position])
                }

                override fun getItemCount(): Int {
                    return viewModel.pages.size
                }
            }.also {
                binding.viewPager.adapter = it
            }

        // Both streams are mapped to a target page index, so one merged subscription can set
        // currentItem.
        val restartToFirstPage =
            viewModel.restart
                .map {
                    0
                }

        val advanceToNextPage =
            viewModel.nextPage
                .map {
                    // On the last page, or with no pages (size - 1 is -1), skip is called on the
                    // view model, yet currentItem + 1 is still emitted. ViewPager2 clamps that
                    // index, so with 3 pages at index 2 the value 3 leaves it on page 2.
                    if (binding.viewPager.currentItem >= viewModel.pages.size - 1) {
                        viewModel.skip()
                    }

                    binding.viewPager.currentItem + 1
                }

        viewDisposables.add(
            Observable
                .merge(restartToFirstPage, advanceToNextPage)
                .subscribe {
                    // Changing the page also selects the matching tab through the mediator, which
                    // triggers the dot recolouring.
                    binding.viewPager.currentItem = it
                }
        )
    }

    companion object {

        private const val BC_TUTORIAL = "EXTRA_TUTORIAL"

        /**
         * The tutorial is stored under BC_TUTORIAL, the key read back in onViewCreated, and the
         * bundle is sized for that single entry.
         */
        fun createInstance(tutorial: BCTutorial): BCUiTutorialFragment {
            return BCUiTutorialFragmentImpl().apply {
                arguments =
                    Bundle(1).apply {
                        putParcelable(BC_TUTORIAL, tutorial)
                    }
            }
        }
    }
}
