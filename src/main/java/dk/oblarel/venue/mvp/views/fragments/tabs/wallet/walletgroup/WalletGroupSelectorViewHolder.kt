/*
 * Holds one organizer row: the card container and its text view, both looked up once from the item
 * view when the holder is created.
 */
package dk.oblarel.venue.mvp.views.fragments.tabs.wallet.walletgroup

import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import dk.oblarel.venue.R

class WalletGroupSelectorViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val container: CardView = view.findViewById(R.id.item_wallet_group_container)
    val textView: TextView = view.findViewById(R.id.item_wallet_group_textview)
}
