/*
 * Sizes product items from a passed width and installs an adapter that forwards selections to the
 * view model.
 */
package at.privatra.sdk.ui.features.bluebuy.product

import androidx.recyclerview.widget.RecyclerView

import at.privatra.sdk.bluetooth.BCVendingMachineProduct
import at.privatra.sdk.ui.R

internal class ProductAdapterSetup(
    private val recyclerView: RecyclerView,
    private val products: List<BCVendingMachineProduct>?,
    private val fragment: ChooseProductFragmentImpl
) : (Number) -> Unit {

    override fun invoke(width: Number) {
        // Example: width 1080 and margin 48 px give (1080 - 48) / 3 * 1.3 = 447.2, truncated to
        // 447.
        val itemWidth =
            ((width.toInt() - recyclerView.resources.getDimension(R.dimen.bcui_text_margin)) / 3.0f * 1.3f).toInt()
        // Null products leave the adapter unset.
        products?.let { list ->
            recyclerView.adapter = ProductsAdapter(list, fragment.viewModel.currency, itemWidth) { product ->
                fragment.viewModel.onSelected(product)
            }
        }
    }
}
