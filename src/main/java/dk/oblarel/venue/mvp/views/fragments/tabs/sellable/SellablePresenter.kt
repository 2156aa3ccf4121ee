/*
 * Fetches Sellable items for SellableFragment, optionally limited to one category, caches a
 * successful result through StorageHandler and passes it to the fragment's
 * onSellableProductsLoaded, with null on failure. Besides the fixed category, nothing is kept
 * between calls, so each loadData call starts a separate request.
 */
package dk.oblarel.venue.mvp.views.fragments.tabs.sellable

import android.content.Context
import dk.oblarel.venue.handlers.ServiceHandler
import dk.oblarel.venue.handlers.StorageHandler
import dk.oblarel.venue.models.rest.OnGetResponseCallback
import dk.oblarel.venue.models.venueapi.Sellable
import dk.oblarel.venue.mvp.views.fragments.tabs.common.SwipeToRefreshListPresenterBase
import timber.log.Timber

class SellablePresenter(
        context: Context,
        private val mFragment: SellableFragment,
        private val mCategoryId: String? = null
) : SwipeToRefreshListPresenterBase {
    private val mContext: Context = context
    private val mServiceHandler: ServiceHandler = ServiceHandler.getInstance(mContext)
    private val mStorageHandler: StorageHandler = StorageHandler.getInstance(mContext)

    override fun loadData(isRefreshing: Boolean) {
        // mCategoryId defaults to null and goes to getSellables as it is.
        mServiceHandler.getSellables(mCategoryId, object : OnGetResponseCallback<List<Sellable>> {
            override fun onSuccess(sellables: List<Sellable>?) {
                // The list is written to storage under "Cache" and "Sellables" before the fragment
                // sees it, and a null list is handed unchanged to both calls.
                mStorageHandler.saveFileList(Sellable::class.java, sellables, "Cache", "Sellables")
                mFragment.onSellableProductsLoaded(sellables)
            }

            // Logged; the fragment gets no sellables, which ends its refresh.
            override fun onError(error: Throwable?) {
                Timber.e("Failed to load Sellables")
                mFragment.onSellableProductsLoaded(null)
            }
        })
    }
}
