/*
 * Binds one Voucher into a list row that shows the voucher's name with its code ids on the second
 * line and no image. A tap reports CALL_VOUCHER_DETAILS with the voucher.
 */
package dk.oblarel.venue.mvp.views.listitems;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import dk.oblarel.venue.models.venueapi.Voucher;
import dk.oblarel.venue.mvp.views.listitems.base.BaseViewHolder;

/**
 * A voucher of the wallet: its name and codes.
 */
public class CustomerVoucherViewHolder extends BaseViewHolder<Voucher> {

    private final OnClickListener mOnClickListener;

    public CustomerVoucherViewHolder(View view, Voucher voucher, OnClickListener onClickListener) {
        super(view);
        mOnClickListener = onClickListener;
        // Binds during construction, after the listener field is set, because setData reads it.
        setData(view.getContext(), voucher);
    }

    @Override
    public void setData(Context context, Voucher voucher) {
        // A null code list gives an empty second line. ["A1", "B2"] gives "A1, B2".
        String codes = voucher.getCodeIds() == null ? "" : TextUtils.join(", ", voucher.getCodeIds());
        // A null image makes ImageLoadHelper skip loading.
        bindRow(voucher.getName(), codes, null, "CALL_VOUCHER_DETAILS", voucher, mOnClickListener);
    }
}
