/*
 * Fetches sellable categories through the service handler and passes the result to the fragment
 * that created it. The fragment builds it in onCreateView and calls loadData for each load. The
 * presenter answers only through the fragment's onSellableCategoriesLoaded. On success it passes
 * the list as received. On failure it logs and passes null, so the fragment always gets an answer
 * either way and can finish its load.
 */
package dk.oblarel.venue.mvp.views.fragments.tabs.sellablecategories

import android.content.Context

import dk.oblarel.venue.handlers.ServiceHandler
import dk.oblarel.venue.handlers.StorageHandler
import dk.oblarel.venue.models.rest.OnGetResponseCallback
import dk.oblarel.venue.models.venueapi.SellableCategory
import dk.oblarel.venue.mvp.views.fragments.tabs.common.SwipeToRefreshListPresenterBase

import timber.log.Timber

class SellableCategoriesPresenter(
    context : Context,
    private val mFragment : SellableCategoriesFragment
) : SwipeToRefreshListPresenterBase
{
    private val mContext : Context = context
    // Both handlers come from getInstance with the context given at construction and are kept for
    // the presenter's lifetime.
    private val mServiceHandler : ServiceHandler = ServiceHandler.getInstance( mContext )
    private val mStorageHandler : StorageHandler = StorageHandler.getInstance( mContext )


    override fun loadData( isRefreshing: Boolean )
    {
        // The result comes back through this callback, not as a return value, so loadData changes
        // nothing in the fragment by itself.
        mServiceHandler.getSellablesCategories( object : OnGetResponseCallback<List<SellableCategory>>
                                        {
                                            override fun onSuccess( categories : List<SellableCategory> )
                                            {
                                                // An empty list is passed on unchanged; the fragment
                                                // shows its empty label for it just as it does for
                                                // null.
                                                mFragment.onSellableCategoriesLoaded( categories )
                                            }

                                            // The fragment gets no categories, which shows its
                                            // empty label and ends its refresh.
                                            override fun onError( error: Throwable )
                                            {
                                                Timber.e( "Failed to load Sellables" )
                                                mFragment.onSellableCategoriesLoaded( null )
                                            }
                                        } )
    }
}
