/*
 * Fills one category row with the name in upper case and a background image, hides the price, and
 * makes the whole row clickable. The fragment builds one holder per category and keeps only its
 * view, so init binds the item at once instead of waiting for a separate bind call.
 */
package dk.oblarel.venue.mvp.views.fragments.tabs.sellablecategories

import android.content.Context
import android.view.View
import android.widget.FrameLayout

import dk.oblarel.venue.R
import dk.oblarel.venue.models.venueapi.SellableCategory
import dk.oblarel.venue.mvp.views.listitems.base.BaseViewHolder
import dk.oblarel.venue.utils.ImageLoadHelper
import dk.oblarel.venue.widget.VenueImageView
import dk.oblarel.venue.widget.VenueTextView

class SellableCategoryViewHolder( view : View,
                                  item : SellableCategory,
                                  private val mOnClickListener : ( SellableCategory ) -> Unit
) : BaseViewHolder<SellableCategory>( view )
{
    private val mImageLayout	: FrameLayout = mView.findViewById( R.id.imageLayout )
    private val mNameText 		: VenueTextView = mView.findViewById( R.id.nameText )
    private val mPriceText 		: VenueTextView = mView.findViewById( R.id.priceText )
    private val mBackgroundImage: VenueImageView = itemView.findViewById( R.id.backgroundImage )


    init
    {
        // Runs after the property initializers above, so the views setData writes to are already
        // looked up.
        setData( itemView.context, item )
    }


    override fun setData( context : Context?, item : SellableCategory )
    {
        mNameText.text = item.name.toUpperCase()
        // INVISIBLE rather than GONE keeps the price text's space, so rows keep the same layout.
        mPriceText.visibility = View.INVISIBLE

        ImageLoadHelper.load( context, mBackgroundImage, item.image )

        // The listener captures this item, so calling setData again with another item changes what
        // a tap reports.
        mView.setOnClickListener {
            mOnClickListener.invoke( item )
        }
    }
}
