package dk.oblarel.venue.mvp.views.fragments.tabs.wallet.walletgroup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import androidx.fragment.app.FragmentManager

import dk.oblarel.venue.R
import dk.oblarel.venue.mvp.views.fragments.tabs.IReloadableTabFragment
import dk.oblarel.venue.mvp.views.fragments.tabs.wallet.WalletFragment

/**
 * Wallet group fragment which displays a list of organizers.
 */
class WalletGroupFragment : Fragment(), IReloadableTabFragment {
    private var mContainer: FragmentContainerView? = null
    private var mWalletGroupSelectorFragment: WalletGroupSelectorFragment? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(R.layout.fragment_wallet_group, container, false)
        mContainer = view.findViewById(getFragmentContainerId())

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A new selector is created each time the view is created, and its callback is bound to
        // this instance. It is shown only in an empty container: a recreated view keeps the
        // selector or wallet screen the child fragment manager still holds, with its back stack.
        mWalletGroupSelectorFragment = WalletGroupSelectorFragment.newInstance()
        mWalletGroupSelectorFragment!!.onOrganizerSelected = ::showWalletFragment

        if (childFragmentManager.findFragmentById(getFragmentContainerId()) == null) {
            showWalletSelectorFragment()
        }
    }

    private fun showWalletSelectorFragment() {
        // The selector is not added to the back stack, so it is the base screen that Back returns
        // to.
        childFragmentManager
            .beginTransaction()
            .replace(getFragmentContainerId(), mWalletGroupSelectorFragment!!)
            .commit()
    }

    /**
     * Shows the wallet fragment.
     * @param organizer The name of the organizer which was selected.
     */
    fun showWalletFragment(organizer: String) {
        childFragmentManager
            .beginTransaction()
            .replace(getFragmentContainerId(), WalletFragment.newInstance(organizer))
            .addToBackStack("WalletFragment")
            .commit()
    }

    override fun reload() {
        // Pops every entry synchronously before the selector is shown, so no wallet screen is left
        // to go back to.
        childFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        // Needs onViewCreated to have run first, otherwise the !! on the selector throws.
        showWalletSelectorFragment()
    }

    private fun getFragmentContainerId(): Int {
        return R.id.fragment_wallet_group_container
    }

    companion object {
        @JvmStatic
        fun newInstance() = WalletGroupFragment()
    }
}
