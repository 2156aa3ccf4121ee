/*
 * Loads the customer's wallet, narrows it to one organizer, caches it and hands it to the wallet
 * fragment. loadData requests the events and products through ServiceHandler. On success the
 * returned CustomerProducts is changed in place: its events, season cards and products are
 * filtered by the selected organizer, and voucher code ids are merged. The object is then saved
 * under Cache/CustomerProducts through StorageHandler, checkUnseenEvents reads the SeenEvents
 * cache, and finally the same object goes to the fragment. On failure the cache entry is
 * overwritten with null and the fragment gets an empty CustomerProducts.
 */
package dk.oblarel.venue.mvp.views.fragments.tabs.wallet

import android.content.Context

import dk.oblarel.venue.handlers.ServiceHandler
import dk.oblarel.venue.handlers.StorageHandler
import dk.oblarel.venue.models.datamodels.SeenEvents
import dk.oblarel.venue.models.rest.OnGetResponseCallback
import dk.oblarel.venue.models.venueapi.CustomerEvents
import dk.oblarel.venue.models.venueapi.CustomerProducts
import dk.oblarel.venue.models.venueapi.CustomerSeasonCards
import dk.oblarel.venue.models.venueapi.Event
import dk.oblarel.venue.models.venueapi.Product
import dk.oblarel.venue.models.venueapi.Voucher
import dk.oblarel.venue.mvp.views.fragments.tabs.common.SwipeToRefreshListPresenterBase

/**
 * Presenter for the wallet fragment.
 * @property mSelectedOrganizer The name of the selected organizer.
 */
class WalletPresenter(context: Context, fragment: WalletFragment, selectedOrganizer: String?) : SwipeToRefreshListPresenterBase {
    private val mFragment: WalletFragment = fragment
    private val mContext: Context = context
    /**
     * Null or empty turns filtering off. Otherwise the value is compared for exact equality with
     * organizerName on events and season cards, and with siteName on products.
     */
    private val mSelectedOrganizer: String? = selectedOrganizer

    private val mServiceHandler: ServiceHandler = ServiceHandler.getInstance(context)
    private val mStorageHandler: StorageHandler = StorageHandler.getInstance(context)


    /**
     * Loads the wallet data.
     */
    @Suppress("NAME_SHADOWING")
    override fun loadData(isRefreshing: Boolean) {
        // The result object is modified in place, so the fragment and the cache both receive the
        // filtered version rather than what the service returned.
        mServiceHandler.getEventsAndCustomerProduct(object : OnGetResponseCallback<CustomerProducts> {
            override fun onSuccess(customerProducts: CustomerProducts) {
                customerProducts.let {
                    // This should contain all events from all organizers.
                    val allEventList: MutableList<Event> = mutableListOf()
                    it.allEvents.forEach {
                        allEventList.add(it)
                    }
                    if (allEventList.count() > 0) {
                        it.allEvents.clear()
                        it.allEvents.addAll(allEventList)
                    }


                    // Keep entries of the selected organizer and entries without an organizer
                    val eventList: MutableList<CustomerEvents> = mutableListOf()
                    val events = it.events.filter {
                        // With mSelectedOrganizer "North", an event of "North" or with a null or
                        // empty organizer stays, and one of "South" is dropped. With
                        // mSelectedOrganizer null or empty, the first clause is true and every
                        // event stays.
                        mSelectedOrganizer?.isNotEmpty() != true || it.organizerName == mSelectedOrganizer || it.organizerName.isNullOrEmpty()
                    }
                    events.forEach {
                        eventList.add(it)
                    }
                    // The list is cleared and refilled rather than replaced, so the change lands
                    // in the same list object that CustomerProducts holds.
                    it.events.clear()
                    it.events.addAll(eventList)

                    val seasonList: MutableList<CustomerSeasonCards> = mutableListOf()
                    val seasons = it.seasons.filter {
                        mSelectedOrganizer?.isNotEmpty() != true || it.organizerName == mSelectedOrganizer || it.organizerName.isNullOrEmpty()
                    }
                    seasons.forEach {
                        seasonList.add(it)
                    }
                    it.seasons.clear()
                    it.seasons.addAll(seasonList)

                    val productList: MutableList<Product> = mutableListOf()
                    val products = it.products.filter {
                        // Products match on siteName instead of organizerName, with the same rule
                        // for null, empty and unmatched values.
                        mSelectedOrganizer?.isNotEmpty() != true || it.siteName == mSelectedOrganizer || it.siteName.isNullOrEmpty()
                    }
                    products.forEach {
                        productList.add(it)
                    }
                    it.products.clear()
                    it.products.addAll(productList)

                    val voucherList: MutableList<Voucher> = mutableListOf()
                    it.vouchers.forEach {
                        voucherList.add(it)
                    }
                    if (voucherList.count() > 0) {
                        it.vouchers.clear()
                        it.vouchers.addAll(voucherList)
                    }

                    // Vouchers with the same id share the code ids of them all, in first-seen order
                    it.vouchers.forEach { voucher ->
                        it.vouchers.forEach { other ->
                            if (voucher.id == other.id) {
                                // Each pass puts the outer voucher's codes in front of the inner
                                // one's. With two vouchers of id 1 holding [a] and [b], the first
                                // outer pass leaves them [a] and [a, b], and the second makes both
                                // [a, b]. The work grows with the square of the voucher count.
                                other.codeIds = (voucher.codeIds.orEmpty() + other.codeIds.orEmpty()).distinct()
                            }
                        }
                    }

                    // The cache gets the filtered data, so it holds only the organizer selected at
                    // load time, not the full wallet.
                    mStorageHandler.saveFile(CustomerProducts::class.java, customerProducts, "Cache", "CustomerProducts")


                }

                // Runs after the save and before the fragment callback, on the same filtered
                // object.
                checkUnseenEvents(customerProducts)
                mFragment.onCustomerProductsLoaded(customerProducts)
            }

            override fun onError(error: Throwable?) {
                // On error the cached entry is overwritten with null, so the last good result is
                // not kept. The fragment gets an empty wallet, which ends its refresh.
                mStorageHandler.saveFile(CustomerProducts::class.java, null as CustomerProducts?, "Cache", "CustomerProducts")
                mFragment.onCustomerProductsLoaded(CustomerProducts())
            }
        })
    }

    /**
     * Checks whether all events have been seen before, and creates an empty seen-events cache if none exists.
     * @param data The CustomerProducts to check against.
     */
    private fun checkUnseenEvents(data: CustomerProducts?) {
        // Writes something only when the SeenEvents cache is missing or data is null, and then it
        // stores an empty SeenEvents. When both exist, it walks allEvents and returns at the first
        // event whose id is not in seenIds, or after the last event if all were seen. It writes
        // nothing in either of those cases.
        val storageHandler = StorageHandler.getInstance(mContext)
        val seenEvents = storageHandler.readFile(SeenEvents::class.java, "Cache", "SeenEvents")
        if (seenEvents != null && data != null) {
            for (event in data.allEvents) {
                var seen = false

                for (seenId in seenEvents.seenIds) {
                    val id = event.id
                    // Null entries in seenIds are skipped, so an event with a null id never counts
                    // as seen.
                    if (seenId != null && id == seenId) {
                        seen = true
                        break
                    }
                }

                if (!seen) {
                    return
                }
            }
        } else {
            storageHandler.saveFile(SeenEvents::class.java, SeenEvents(), "Cache", "SeenEvents")
        }
    }
}
