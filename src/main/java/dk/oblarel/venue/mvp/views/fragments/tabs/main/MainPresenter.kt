/*
 * Fetches the HomeElements list for MainFragment through ServiceHandler and passes each outcome to
 * the fragment's onHomeElementsLoaded, with null standing for a failed load. The presenter keeps
 * no list state, so every loadData call starts its own request.
 */
package dk.oblarel.venue.mvp.views.fragments.tabs.main

import android.content.Context
import dk.oblarel.venue.handlers.ServiceHandler
import dk.oblarel.venue.models.rest.OnGetResponseCallback
import dk.oblarel.venue.models.venueapi.HomeElements
import dk.oblarel.venue.mvp.views.fragments.tabs.common.SwipeToRefreshListPresenterBase
import timber.log.Timber

class MainPresenter(context: Context, private val mFragment: MainFragment) : SwipeToRefreshListPresenterBase {

    private val mContext: Context = context
    private val mServiceHandler: ServiceHandler = ServiceHandler.getInstance(mContext)

    /**
     * isRefreshing is not read, so a swipe refresh and a first load send the same request.
     */
    override fun loadData(isRefreshing: Boolean) {
        mServiceHandler.getHomeElements(object : OnGetResponseCallback<List<HomeElements>> {
            override fun onSuccess(response: List<HomeElements>) {
                mFragment.onHomeElementsLoaded(response)
            }

            // The fragment gets no elements, which ends its refresh; the Throwable itself is not logged.
            override fun onError(error: Throwable) {
                Timber.e("Failed to load HomeElements")
                mFragment.onHomeElementsLoaded(null)
            }
        })
    }
}
