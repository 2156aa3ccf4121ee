/*
 * Loads vouchers for the voucher tab through the shared ServiceHandler and passes them to the
 * owning VoucherFragment. Each call to loadData starts one request, and the fragment's
 * onVouchersLoaded is called on both the success and the failure path, so the fragment can end its
 * refresh state in one place.
 */
package dk.oblarel.venue.mvp.views.fragments.tabs.voucher

import android.content.Context

import dk.oblarel.venue.handlers.ServiceHandler
import dk.oblarel.venue.models.rest.OnGetResponseCallback
import dk.oblarel.venue.models.venueapi.Voucher
import dk.oblarel.venue.mvp.views.fragments.tabs.common.SwipeToRefreshListPresenterBase

import timber.log.Timber

/**
 * Presenter for the voucher fragment.
 */
class VoucherPresenter(context: Context, fragment: VoucherFragment) :
        SwipeToRefreshListPresenterBase {
    private val mFragment: VoucherFragment = fragment
    private val mContext: Context = context
    private val mServiceHandler: ServiceHandler = ServiceHandler.getInstance(context)

    override fun loadData(isRefreshing: Boolean) {
        mServiceHandler.getVouchers(object : OnGetResponseCallback<List<Voucher>?> {
            override fun onSuccess(vouchers: List<Voucher>?) {
                // On success the list is forwarded as received, so a null list from the service
                // reaches the fragment as null, the same as after a failure.
                mFragment.onVouchersLoaded(vouchers)
            }

            // On failure a log line is written and the fragment gets no vouchers, which ends its
            // refresh.
            override fun onError(error: Throwable?) {
                Timber.e("Failed to load Vouchers")
                mFragment.onVouchersLoaded(null)
            }
        })
    }
}
