/*
 * Shows sellable categories as rows in the base class's merge adapter, or a label when there are
 * none. Load requests arrive through loadData and go to the presenter. The presenter answers
 * through onSellableCategoriesLoaded, passing a list on success or null on failure. Each row's tap
 * goes to onClickListener, which the hosting fragment sets.
 */
package dk.oblarel.venue.mvp.views.fragments.tabs.sellablecategories

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import dk.oblarel.venue.R
import dk.oblarel.venue.models.venueapi.SellableCategory
import dk.oblarel.venue.mvp.views.fragments.tabs.common.SwipeToRefreshListFragmentBase

class SellableCategoriesFragment : SwipeToRefreshListFragmentBase()
{
    /**
     * Read when a row is tapped, not when it is built, so a listener set after loading still gets
     * the click; while null, taps do nothing.
     */
    var onClickListener : ( ( SellableCategory ) -> Unit )? = null

    private lateinit var mPresenter : SellableCategoriesPresenter


    override fun onCreateView( inflater: LayoutInflater,
                               container : ViewGroup?,
                               savedInstanceState : Bundle? ): View?
    {
        super.onCreateView( inflater, container, savedInstanceState )

        // The presenter keeps this fragment for its callbacks; context!! throws if the fragment is
        // not attached here.
        mPresenter = SellableCategoriesPresenter( context!!, this )

        return inflater.inflate( R.layout.fragment_list, container, false )
    }


    override fun loadData( isRefreshing: Boolean )
    {
        mPresenter.loadData( isRefreshing )
    }

    fun onSellableCategoriesLoaded( elements : List<SellableCategory>? )
    {
        // Clearing first makes every load, refreshes included, replace the rows instead of adding
        // to them.
        mMergeAdapter.clear()

        // A failed request arrives here as null, so an error and an empty result show the same
        // label.
        if (elements == null || elements.isEmpty())
        {
            mNoElementsTextView.text = getString( R.string.label_no_sellable_elements )
            mNoElementsTextView.visibility = View.VISIBLE
        }
        else
        {
            mNoElementsTextView.visibility = View.GONE

            elements.forEach { category ->
                mMergeAdapter.addView(
                    SellableCategoryViewHolder(
                        LayoutInflater.from( context )
                            .inflate( R.layout.listitem_sellable_view_item, null ),
                        category ) { onClickListener?.invoke( it ) }.view
                )
            }
        }

        // Reached on both branches, so empty, failed and filled loads all finish the same way.
        onLoadDone()
    }


    companion object {

        @JvmStatic
        fun newInstance() =
            SellableCategoriesFragment()
    }
}
