/*
 * Shows organizer names as rows in a RecyclerView and reports a tapped row's name to the listener
 * given at construction. The list is held as given, so the rows follow its order and size.
 */
package dk.oblarel.venue.mvp.views.fragments.tabs.wallet.walletgroup

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import dk.oblarel.venue.R

class WalletGroupSelectorAdapter(
    organizerList: List<String>,
    onItemSelectedListener: (item: String) -> Unit
) : RecyclerView.Adapter<WalletGroupSelectorViewHolder>() {
    private val mData = organizerList
    private val mOnItemSelected = onItemSelectedListener

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WalletGroupSelectorViewHolder {
        val adapterLayout = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_wallet_group, parent, false)

        return WalletGroupSelectorViewHolder(adapterLayout)
    }

    override fun onBindViewHolder(holder: WalletGroupSelectorViewHolder, position: Int) {
        val item = mData[position]
        holder.textView.text = item
        // The click listener captures this row's name at bind time. When a recycled holder is
        // bound to another position, its listener is replaced with one for that position's name.
        holder.container.setOnClickListener { mOnItemSelected(item) }
    }

    override fun getItemCount(): Int {
        return mData.count()
    }
}
