package dk.oblarel.venue.mvp.clubselector

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dk.oblarel.venue.R
import dk.oblarel.venue.models.venueapi.config.ClubConfiguration

/**
 * One grid cell per club, with its logo (a placeholder) and name; a tap selects the club.
 */
class ClubSelectorAdapter(
    private val context: Context,
    private val clubs: List<ClubConfiguration>,
    private val listener: ClubSelectorAdapterListener
) : RecyclerView.Adapter<ClubSelectorAdapter.ClubViewHolder>() {

    interface ClubSelectorAdapterListener {
        fun clubSelected(club: ClubConfiguration, doFinishActivity: Boolean)
    }

    class ClubViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.item_club_selector_name)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ClubViewHolder(LayoutInflater.from(context).inflate(R.layout.item_club_selector, parent, false))

    override fun onBindViewHolder(holder: ClubViewHolder, position: Int) {
        val club = clubs[position]
        holder.name.text = club.name
        // The selector stays open behind the chosen club, so the user can come back to choose another.
        holder.itemView.setOnClickListener { listener.clubSelected(club, false) }
    }

    override fun getItemCount() = clubs.size
}
