/*
 * Shows the club's vouchers as a swipe-to-refresh list. The base class asks for data through
 * loadData, which passes the request on to a VoucherPresenter built with this fragment.
 * onVouchersLoaded rebuilds every row from the voucher list it is given.
 */
package dk.oblarel.venue.mvp.views.fragments.tabs.voucher;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import dk.oblarel.venue.R;
import dk.oblarel.venue.models.venueapi.Voucher;
import dk.oblarel.venue.models.venueapi.config.TabConfiguration;
import dk.oblarel.venue.mvp.views.fragments.tabs.common.SwipeToRefreshListFragmentBase;

import java.util.List;

/**
 * Vouchers tab: the club's vouchers.
 */
public class VoucherFragment extends SwipeToRefreshListFragmentBase {

    private VoucherPresenter mPresenter;

    /**
     * The tab configuration is not read, so every voucher tab gets an identical fragment with no
     * arguments.
     */
    public static Fragment newInstance(TabConfiguration tabConfiguration) {
        return new VoucherFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requireContext throws while the fragment is detached, so the presenter is made here;
        // each recreation of the view makes a new presenter.
        mPresenter = new VoucherPresenter(requireContext(), this);
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    protected void loadData(boolean isRefreshing) {
        // mPresenter is only set in onCreateView, so this must not run before the view exists.
        mPresenter.loadData(isRefreshing);
    }

    public void onVouchersLoaded(List<Voucher> vouchers) {
        // Clearing first makes each load replace the rows rather than add to them; a null list
        // leaves the list empty.
        mMergeAdapter.clear();
        if (vouchers != null) {
            for (Voucher voucher : vouchers) {
                addRow(voucher.getName(), voucher.getDescription(), null);
            }
        }
        // Reached for a null or empty list too, with the no-elements label passed to the base
        // class.
        onRowsAdded(R.string.label_no_elements);
    }
}
