/*
 * Hosts the sellable category list in a child frame and swaps in a sellable list when a category
 * is tapped. onCreateView inflates the layout, creates the category fragment, gives it a click
 * callback and adds it to the frame through the child fragment manager. A tap replaces the list
 * with a SellableFragment built from the category id as a string and records a back-stack entry.
 */
package dk.oblarel.venue.mvp.views.fragments.tabs.sellablecategories

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import dk.oblarel.venue.R
import dk.oblarel.venue.mvp.views.fragments.tabs.sellable.SellableFragment

class SellableCategoriesContainerFragment : Fragment()
{
    /**
     * Kept so the click callback is set on the same instance that is then added to the frame.
     */
    private lateinit var mSellableCategoriesFragment : SellableCategoriesFragment


    override fun onCreateView( inflater: LayoutInflater,
                               container : ViewGroup?,
                               savedInstanceState : Bundle? ): View?
    {
        super.onCreateView( inflater, container, savedInstanceState )

        val view = inflater.inflate( R.layout.fragment_sellable_categories_container, container, false )

        mSellableCategoriesFragment = SellableCategoriesFragment.newInstance()
        // Replace leaves only the sellable list in the frame; the back-stack entry lets Back pop
        // it and bring the category list back.
        mSellableCategoriesFragment.onClickListener = { category ->
            childFragmentManager
                .beginTransaction()
                .replace( fragmentContainerId, SellableFragment.newInstance( category.id.toString() ) )
                .addToBackStack( "SellableFragment" )
                .commit()
        }

        // The frame id must exist in the layout inflated above, since the commit runs later
        // against this fragment's view.
        childFragmentManager
            .beginTransaction()
            .add( fragmentContainerId, mSellableCategoriesFragment )
            .commit()

        return view
    }

    private val fragmentContainerId: Int
        get() = R.id.fragment_sellable_categories_container_framelayout


    companion object
    {
        @JvmStatic
        fun newInstance() = SellableCategoriesContainerFragment()
    }
}
