/*
 * Fetches the customer's events and products through the service handler, prepares them and hands
 * the result to a callback supplied by the caller. On success the product lists are refilled and
 * vouchers that share an id get merged code ids. The whole object is then saved to storage, and
 * the organizer names found on events and season cards are reduced to a distinct list. On failure
 * the error is logged and the callback still runs, with no names and a new CustomerProducts, so
 * the caller gets an answer on both paths.
 */
package dk.oblarel.venue.mvp.views.fragments.tabs.wallet.walletgroup

import android.content.Context
import dk.oblarel.venue.handlers.ServiceHandler
import dk.oblarel.venue.handlers.StorageHandler
import dk.oblarel.venue.models.rest.OnGetResponseCallback
import dk.oblarel.venue.models.venueapi.CustomerEvents
import dk.oblarel.venue.models.venueapi.CustomerProducts
import dk.oblarel.venue.models.venueapi.CustomerSeasonCards
import dk.oblarel.venue.models.venueapi.Event
import dk.oblarel.venue.models.venueapi.Product
import dk.oblarel.venue.models.venueapi.Voucher
import timber.log.Timber

class WalletGroupSelectorPresenter(context: Context) {
    private val mContext: Context = context
    private val mServiceHandler: ServiceHandler = ServiceHandler.getInstance(context)
    private val mStorageHandler: StorageHandler = StorageHandler.getInstance(context)

    /**
     * onLoadedOrganizers is called once per request, from onSuccess or from onError. On success it
     * receives the same customerProducts instance that was handed to the cache.
     */
    fun loadData(onLoadedOrganizers: (List<String>, CustomerProducts) -> Unit) {
        // Load all customer events and save them to storage(Cache)
        mServiceHandler.getEventsAndCustomerProduct(object : OnGetResponseCallback<CustomerProducts> {
            override fun onSuccess(customerProducts: CustomerProducts) {

                // FILTERING

                // Copy events and overwrite the list
                val uniqueEvents = ArrayList<Event>()
                for (event in customerProducts.allEvents) {
                    uniqueEvents.add(event)
                }

                // An empty source list is left as it is; otherwise it is cleared and refilled from
                // the copy, keeping the same order.
                if (uniqueEvents.size > 0) {
                    customerProducts.allEvents.clear()
                    customerProducts.allEvents.addAll(uniqueEvents)
                }

                // Copy customer events and overwrite the list
                val uniqueCustomerEvents = ArrayList<CustomerEvents>()
                for (customerEvent in customerProducts.events) {
                    uniqueCustomerEvents.add(customerEvent)
                }

                if (uniqueCustomerEvents.size > 0) {
                    customerProducts.events.clear()
                    customerProducts.events.addAll(uniqueCustomerEvents)
                }

                // Copy season cards and overwrite the list
                val uniqueCustomerSeasonCards = ArrayList<CustomerSeasonCards>()
                for (customerSeasonCard in customerProducts.seasons) {
                    uniqueCustomerSeasonCards.add(customerSeasonCard)
                }

                if (uniqueCustomerSeasonCards.size > 0) {
                    customerProducts.seasons.clear()
                    customerProducts.seasons.addAll(uniqueCustomerSeasonCards)
                }

                // Copy products and overwrite the list
                val uniqueProducts = ArrayList<Product>()
                for (product in customerProducts.products) {
                    uniqueProducts.add(product)
                }

                if (uniqueProducts.size > 0) {
                    customerProducts.products.clear()
                    customerProducts.products.addAll(uniqueProducts)
                }

                // SECTION Voucher filtering
                // Copy vouchers and overwrite the list
                val uniqueVouchers = ArrayList<Voucher>()
                for (voucher in customerProducts.vouchers) {
                    uniqueVouchers.add(voucher)
                }

                if (uniqueVouchers.size > 0) {
                    customerProducts.vouchers.clear()
                    customerProducts.vouchers.addAll(uniqueVouchers)
                }

                // Vouchers with the same id share the code ids of them all, in first-seen order
                for (voucher in customerProducts.vouchers) {
                    // Each voucher is compared with every voucher, itself included, and a null
                    // codeIds counts as empty. Take A(id 1, [1]) followed by B(id 1, [2]). A's
                    // pass leaves A at [1] and sets B to [1, 2]. B's pass sets A to [1, 2] + [1] =
                    // [1, 2], and B stays [1, 2]. The pair loop grows with the square of the
                    // voucher count.
                    for (other in customerProducts.vouchers) {
                        if (voucher.id == other.id) {
                            other.codeIds = (voucher.codeIds.orEmpty() + other.codeIds.orEmpty()).distinct()
                        }
                    }
                }

                // !SECTION Voucher filtering

                // !FILTERING

                // Save to cache
                mStorageHandler.saveFile(CustomerProducts::class.java, customerProducts, "Cache", "CustomerProducts")

                // Collect distinct, non-empty organizer names
                val organizerList = arrayListOf<String>()

                // Only events and season cards supply names; products and vouchers never do. Names
                // are made distinct per source, then nulls and empty strings are dropped and
                // duplicates across both sources are removed. For example, events [A, A, null] and
                // seasons [A, B, ""] give [A, null, A, B, ""], which becomes [A, B].
                organizerList.addAll(customerProducts.events.map { event ->
                    event.organizerName
                }.distinct())
                organizerList.addAll(customerProducts.seasons.map { season ->
                    season.organizerName
                }.distinct())

                val distinctOrganizerList = organizerList.filter {
                    !it.isNullOrEmpty()
                }.distinct()

                // UI Update
                onLoadedOrganizers(distinctOrganizerList, customerProducts)
            }

            override fun onError(error: Throwable?) {
                Timber.e(error)
                onLoadedOrganizers(emptyList(), CustomerProducts())
            }
        })
    }
}
