/*
 * Shows the organizers the customer holds wallet items from as a tappable list with
 * pull-to-refresh. onCreateView binds the three views and builds the presenter, then onViewCreated
 * sets up the list and the refresh spinner and starts the first load. Each later pull runs
 * loadData again. The presenter's callback supplies organizer names and the products, from which
 * loadData builds a fresh adapter, switches between the empty-text view and the list, and stops
 * the spinner.
 */
package dk.oblarel.venue.mvp.views.fragments.tabs.wallet.walletgroup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import dk.oblarel.venue.R

/**
 * Fragment displaying a list of organizers from whom the customer has products.
 * Selecting an organizer invokes [onOrganizerSelected].
 *
 * @see Fragment
 */
class WalletGroupSelectorFragment : Fragment() {

    /**
     * Called with the tapped organizer name, including the "other" label. While null, as for a
     * selector the system restored, taps go to the WalletGroupFragment holding it, if any.
     */
    var onOrganizerSelected: ((String) -> Unit)? = null

    companion object {
        @JvmStatic
        fun newInstance(): WalletGroupSelectorFragment {
            return WalletGroupSelectorFragment()
        }
    }

    private var mNoElementsTextView: TextView? = null
    private var mSwipeRefreshLayout: SwipeRefreshLayout? = null
    private var mRecyclerView: RecyclerView? = null
    /**
     * Created in onCreateView, which runs before onViewCreated and so before any loadData call.
     */
    private lateinit var mPresenter: WalletGroupSelectorPresenter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_wallet_group_selector, container, false)
        mRecyclerView = view.findViewById(R.id.fragment_wallet_group_selector_recyclerview)
        mNoElementsTextView = view.findViewById(R.id.fragment_wallet_group_selector_no_elements_textview)
        mSwipeRefreshLayout = view.findViewById(R.id.fragment_wallet_group_selector_swiperefreshlayout)
        mPresenter = WalletGroupSelectorPresenter(requireContext())
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        prepareRecyclerView()
        prepareSwipeRefresh()
        loadData()
    }

    private fun prepareSwipeRefresh() {
        mSwipeRefreshLayout!!.setOnRefreshListener {
            loadData()
        }
        // Set before the first loadData so that the spinner shows while the load runs. The load
        // callback sets it back to false, also when the request fails, since the presenter calls
        // back with an empty result on error.
        mSwipeRefreshLayout!!.isRefreshing = true
    }

    private fun loadData() {
        // Load customer products and list the distinct organizer names in the recyclerview
        mPresenter.loadData { organizerListInput, customerProducts ->
            val organizerList = arrayListOf<String>()
            organizerList.addAll(organizerListInput)

            // Without organizers, any owned item is grouped under "other"
            if (organizerList.isEmpty()) {
                // The when takes only its first matching branch, so at most one "other" entry is
                // added. For example, empty events with non-empty products and vouchers still
                // yields the single list ["other"].
                when {
                    customerProducts.events.isNullOrEmpty().not() -> organizerList.add(getString(R.string.wallet_group_selector_organizer_other))
                    customerProducts.products.isNullOrEmpty().not() -> organizerList.add(getString(R.string.wallet_group_selector_organizer_other))
                    customerProducts.seasons.isNullOrEmpty().not() -> organizerList.add(getString(R.string.wallet_group_selector_organizer_other))
                    customerProducts.vouchers.isNullOrEmpty().not() -> organizerList.add(getString(R.string.wallet_group_selector_organizer_other))
                }
            }

            // A new adapter is built on every load. While onOrganizerSelected is set, invoke
            // returns Unit rather than null, so the parent fallback runs only while the callback
            // is null.
            mRecyclerView?.adapter = WalletGroupSelectorAdapter(organizerList) { organizer ->
                onOrganizerSelected?.invoke(organizer) ?: (parentFragment as? WalletGroupFragment)?.showWalletFragment(organizer)
            }

            mRecyclerView?.adapter?.notifyDataSetChanged()

            // Empty here means neither organizer names nor any owned item, as on the error path.
            // The text view then takes the list's place.
            if (organizerList.isEmpty()) {
                mNoElementsTextView?.visibility = TextView.VISIBLE
                mRecyclerView?.visibility = RecyclerView.GONE
            } else {
                mNoElementsTextView?.visibility = TextView.GONE
                mRecyclerView?.visibility = RecyclerView.VISIBLE
            }

            mSwipeRefreshLayout?.isRefreshing = false
        }
    }

    private fun prepareRecyclerView() {
        // Prepare recyclerview
        mRecyclerView?.layoutManager = LinearLayoutManager(requireContext())
    }
}
