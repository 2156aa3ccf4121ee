package dk.oblarel.venue.handlers;

import android.content.Context;
import android.view.View;

import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;

/**
 * Builds the app's sheet dialogs over DialogPlus, with one view action.
 */
public class VenueDialogBuilder {

    public interface OnClickListener {
        void onClick(DialogPlus dialog, View container);
    }

    /**
     * What a click on the content's view with the given id does.
     */
    public static class ViewAction {
        private final int mViewId;
        private final OnClickListener mOnClickListener;

        public ViewAction(int viewId, OnClickListener onClickListener) {
            mViewId = viewId;
            mOnClickListener = onClickListener;
        }
    }

    /**
     * The dialog is built but not shown.
     */
    public static DialogPlus create(Context context, View content, final ViewAction viewAction, int gravity) {
        return DialogPlus.newDialog(context)
                .setContentHolder(new ViewHolder(content))
                .setGravity(gravity)
                .setOnClickListener(new com.orhanobut.dialogplus.OnClickListener() {
                    @Override
                    public void onClick(DialogPlus dialog, View view) {
                        if (view.getId() == viewAction.mViewId) {
                            viewAction.mOnClickListener.onClick(dialog, view);
                        }
                    }
                })
                .create();
    }
}
