/*
 * Base for list rows that each bind one item of type T. Each subclass shown implements setData by
 * calling bindRow. bindRow fills the row's nameText, priceText and backgroundImage views and
 * installs a tap handler, which wraps the action, item and image view in an Onclick for the
 * OnClickListener. The layout behind the view has to contain those three ids with these view
 * types.
 */
package dk.oblarel.venue.mvp.views.listitems.base;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import dk.oblarel.venue.R;
import dk.oblarel.venue.models.appmodels.Onclick;
import dk.oblarel.venue.utils.ImageLoadHelper;
import dk.oblarel.venue.widget.VenueImageView;
import dk.oblarel.venue.widget.VenueTextView;

/**
 * A list row bound to one item.
 */
public abstract class BaseViewHolder<T> extends RecyclerView.ViewHolder {

    /**
     * Receives each row tap; the Onclick carries the row's action string, its item and its image
     * view.
     */
    public interface OnClickListener {
        void onClick(Onclick onclick);
    }

    protected View mView;

    public BaseViewHolder(@NonNull View view) {
        super(view);
        mView = view;
    }

    public View getView() {
        return mView;
    }

    /**
     * Each subclass shown calls this from its constructor after setting its own fields.
     */
    public abstract void setData(Context context, T item);

    /**
     * Fills a plain row (title, second line, image); a tap reports the action and the item with
     * the row's image.
     */
    protected void bindRow(String title, String text, String image, final String action, final Object item, final OnClickListener listener) {
        ((VenueTextView) mView.findViewById(R.id.nameText)).setText(title);
        ((VenueTextView) mView.findViewById(R.id.priceText)).setText(text);
        // A final local, so the click handler can pass this exact view on in the Onclick.
        final VenueImageView imageView = mView.findViewById(R.id.backgroundImage);
        // ImageLoadHelper returns at once for a null or empty URL. Otherwise the bitmap is set
        // later, through a post to the view.
        ImageLoadHelper.load(mView.getContext(), imageView, image);
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The action, item and image view are captured at bind time. Binding again
                // replaces the handler along with them.
                listener.onClick(new Onclick(action, item, imageView));
            }
        });
    }
}
