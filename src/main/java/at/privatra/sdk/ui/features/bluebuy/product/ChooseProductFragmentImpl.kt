/*
 * Lists the BlueBuy repository's products in a three-column grid and lets a tap start a purchase.
 * While the fragment's view exists, it subscribes to the product stream. Each emission goes to the
 * main thread, is posted until after layout, and is then handed to ProductAdapterSetup with the
 * grid's measured width. ProductsAdapter shows each product as one text cell of that width, with
 * the price in hundredths and the view model's currency. A tapped product goes to the view model,
 * which runs the purchase in its own coroutine scope and logs any failure.
 */
package at.privatra.sdk.ui.features.bluebuy.product

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import at.privatra.sdk.bluetooth.BCVendingMachineProduct
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.bluebuy.BlueBuyRepository
import at.privatra.sdk.ui.injection.KoinComponent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.stateViewModel
import timber.log.Timber

/**
 * The vending machine's products, three to a row; a tap buys one.
 */
internal class ChooseProductFragmentImpl : Fragment(), KoinComponent {
    /**
     * Resolved lazily through Koin with saved state, so the first access, in onViewCreated, is
     * when it is created.
     */
    val viewModel: ChooseProductViewModel by stateViewModel()
    /**
     * Holds the view's subscriptions. It is cleared, not disposed, in onDestroyView, so it can
     * take new subscriptions when the view is created again.
     */
    private val viewDisposables = CompositeDisposable()

    /**
     * The whole view is a bare RecyclerView, and onViewCreated depends on that when it casts the
     * view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(requireContext()).apply { layoutManager = GridLayoutManager(context, 3) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val recyclerView = view as RecyclerView
        // post defers the setup until the RecyclerView has been laid out, so its width is measured
        // and not still 0. Every emission builds the setup again with the full product list.
        viewDisposables.add(viewModel.blueBuyRepository.products.observeOn(AndroidSchedulers.mainThread()).subscribe { products ->
            recyclerView.post { ProductAdapterSetup(recyclerView, products, this)(recyclerView.width) }
        })
    }

    override fun onDestroyView() {
        // Ends the product subscription so that no later emission reaches a RecyclerView whose
        // view is gone.
        viewDisposables.clear()
        super.onDestroyView()
    }
}

internal class ChooseProductViewModel(val blueBuyRepository: BlueBuyRepository) : ViewModel() {
    val currency: String get() = blueBuyRepository.currency

    fun onSelected(product: BCVendingMachineProduct) {
        // The purchase is bound to viewModelScope and is cancelled when the view model is cleared.
        // A failure is only logged, so the screen stays as it was.
        viewModelScope.launch {
            try {
                blueBuyRepository.purchase(product)
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
    }
}

/**
 * Binds a fixed list; a new product list needs a new adapter.
 */
internal class ProductsAdapter(
    private val items: List<BCVendingMachineProduct>,
    private val currency: String,
    private val itemWidth: Int,
    private val onClick: (BCVendingMachineProduct) -> Unit
) : RecyclerView.Adapter<ProductsAdapter.Holder>() {
    class Holder(val view: TextView) : RecyclerView.ViewHolder(view)

    /**
     * Inflating with the parent but not attaching gives the cell layout params from the parent.
     * The cast requires the layout's root to be a TextView.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(
        LayoutInflater.from(parent.context).inflate(R.layout.bcui_item_product, parent, false) as TextView
    )

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val product = items[position]
        // Set on every bind. The params exist because onCreateViewHolder inflated the cell with
        // its parent.
        holder.view.layoutParams.width = itemWidth
        // The price is divided by 100 as a double, so a price of 250 reaches the string resource
        // as 2.5.
        holder.view.text = holder.view.context.getString(R.string.bcui_blueBuy_product, product.name, product.price / 100.0, currency)
        // The listener is replaced on every bind, so a recycled holder reports the product it now
        // shows.
        holder.view.setOnClickListener { onClick(product) }
    }
}
