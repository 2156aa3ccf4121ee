/*
 * Shows a customer's wallet as one swipe-to-refresh list built from a merge adapter. A refresh
 * clears the adapter and hands loading to a WalletPresenter created in onCreateView. The loaded
 * CustomerProducts is then turned into rows in a fixed order: season cards, events, products, then
 * vouchers. Every row forwards its clicks to the base class's global click listener. A top-bar
 * view opens the multi-redeem screen and is shown only when there is more than one product.
 */
package dk.oblarel.venue.mvp.views.fragments.tabs.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dk.oblarel.venue.R;
import dk.oblarel.venue.models.appmodels.Onclick;
import dk.oblarel.venue.models.venueapi.CustomerEvents;
import dk.oblarel.venue.models.venueapi.CustomerProducts;
import dk.oblarel.venue.models.venueapi.CustomerSeasonCards;
import dk.oblarel.venue.models.venueapi.Event;
import dk.oblarel.venue.models.venueapi.Product;
import dk.oblarel.venue.models.venueapi.SeasonCard;
import dk.oblarel.venue.models.venueapi.Voucher;
import dk.oblarel.venue.mvp.views.activities.RedeemProductMultiActivity;
import dk.oblarel.venue.mvp.views.fragments.SeasonCardHelper;
import dk.oblarel.venue.mvp.views.fragments.tabs.common.SwipeToRefreshListFragmentBase;
import dk.oblarel.venue.mvp.views.listitems.CustomerEventViewHolder;
import dk.oblarel.venue.mvp.views.listitems.CustomerProductViewHolder;
import dk.oblarel.venue.mvp.views.listitems.CustomerSeasonCardViewHolder;
import dk.oblarel.venue.mvp.views.listitems.CustomerVoucherViewHolder;
import dk.oblarel.venue.mvp.views.listitems.base.BaseViewHolder;

import java.util.List;

public class WalletFragment extends SwipeToRefreshListFragmentBase {

    // region Variables
    private WalletPresenter mPresenter;
    /**
     * Top-bar view used as the multi-redeem button; its visibility is set on each load in
     * onCustomerProductsLoaded.
     */
    private View mMultiRedeem;

    /**
     * Bundle key for the organizer id passed from newInstance to the presenter.
     */
    private static final String ARGUMENT_SELECTED_ORGANIZER = "ARGUMENT_SELECTED_ORGANIZER";
    // endregion

    // region Static methods
    public static WalletFragment newInstance(String organizerId) {
        WalletFragment fragment = new WalletFragment();
        Bundle arguments = new Bundle();
        // A null or empty id leaves the key out, so the getString in onCreateView yields null for
        // it; the arguments bundle itself is always set.
        if (organizerId != null && !organizerId.isEmpty()) {
            arguments.putString(ARGUMENT_SELECTED_ORGANIZER, organizerId);
        }
        fragment.setArguments(arguments);
        return fragment;
    }
    // endregion

    // region Lifecycle methods

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // A new presenter is built on every onCreateView, reading the organizer id (possibly null)
        // from the arguments set by newInstance.
        mPresenter = new WalletPresenter(requireContext(), this, getArguments().getString(ARGUMENT_SELECTED_ORGANIZER));

        View view = inflater.inflate(R.layout.fragment_list, container, false);

        initRedeemButton(view);

        return view;
    }

    private void initRedeemButton(View view) {
        // Must run before any load completes, because onCustomerProductsLoaded dereferences this
        // field to set its visibility.
        mMultiRedeem = view.findViewById(R.id.topBarLayout);
        mMultiRedeem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the multi-redeem screen with no extras.
                Intent intent = new Intent(getContext(), RedeemProductMultiActivity.class);
                startActivity(intent);
            }
        });
    }

    // endregion

    // region SwipeToRefreshListFragmentBase methods

    @Override
    protected void loadData(boolean withProgress) {
        // onCustomerProductsLoaded only appends rows, so without this clear a refresh would show
        // the previous rows twice.
        mMergeAdapter.clear();
        // Hidden here and shown again only if the new load ends with no rows.
        mNoElementsTextView.setVisibility(View.GONE);

        mPresenter.loadData(withProgress);
    }

    // endregion

    // region Callbacks from WalletPresenter

    public void onCustomerProductsLoaded(CustomerProducts customerProducts) {

        List<SeasonCard> filteredSeasonCards;

        // Each season can give up to two rows: one for the cards returned with false and one for
        // those returned with true. For example, if the helper returns two cards for false and one
        // for true, a NORMAL row with two cards and a LEND row with one are added.
        for (CustomerSeasonCards seasonCards : customerProducts.getSeasons()) {

            // Create item with non lendable seasoncards
            filteredSeasonCards = SeasonCardHelper.getSeasonCards(seasonCards, false);
            if (filteredSeasonCards != null && filteredSeasonCards.size() > 0) {
                // Copies the season, then replaces its card list with just the filtered subset, so
                // each row holds only its own group.
                CustomerSeasonCards rowSeasonCards = new CustomerSeasonCards(seasonCards);
                rowSeasonCards.setSeasoncards(filteredSeasonCards);

                // The two season rows differ only in their card subset and the tag string handed
                // to the view holder.
                mMergeAdapter.addView(
                        new CustomerSeasonCardViewHolder(
                                LayoutInflater.from(getContext()).inflate(R.layout.listitem_customer_seasoncard_view_item, null),
                                rowSeasonCards,
                                "CALL_SEASONCARD_DETAILS_NORMAL",
                                new BaseViewHolder.OnClickListener() {
                                    @Override
                                    public void onClick(Onclick onclick) {
                                        // Every row type forwards its Onclick unchanged to the
                                        // shared global listener.
                                        getGlobalClickListener().onClickItem(onclick);
                                    }
                                }
                        ).getView());
            }

            // Create item with lendable seasoncards
            filteredSeasonCards = SeasonCardHelper.getSeasonCards(seasonCards, true);
            if (filteredSeasonCards != null && filteredSeasonCards.size() > 0) {
                CustomerSeasonCards rowSeasonCards = new CustomerSeasonCards(seasonCards);
                rowSeasonCards.setSeasoncards(filteredSeasonCards);

                mMergeAdapter.addView(
                        new CustomerSeasonCardViewHolder(
                                LayoutInflater.from(getContext()).inflate(R.layout.listitem_customer_seasoncard_view_item, null),
                                rowSeasonCards,
                                "CALL_SEASONCARD_DETAILS_LEND",
                                new BaseViewHolder.OnClickListener() {
                                    @Override
                                    public void onClick(Onclick onclick) {
                                        getGlobalClickListener().onClickItem(onclick);
                                    }
                                }
                        ).getView());
            }
        }

        // Events
        for (CustomerEvents customerEvent : customerProducts.getEvents()) {
            // An event entry whose id locateEvent cannot resolve gets no row.
            Event event = customerProducts.locateEvent(customerEvent.getId());
            if (event != null) {
                mMergeAdapter.addView(new CustomerEventViewHolder(
                        LayoutInflater.from(getContext()).inflate(R.layout.listitem_customer_event_view_item, null),
                        customerEvent,
                        event,
                        new BaseViewHolder.OnClickListener() {
                            @Override
                            public void onClick(Onclick onclick) {
                                getGlobalClickListener().onClickItem(onclick);
                            }
                        }
                ).getView());
            }
        }

        // Products
        if (customerProducts.getProducts().size() != 0) {
            // The multi-redeem button shows only for two or more products, e.g. 1 product hides
            // it, and so do zero products below.
            if (customerProducts.getProducts().size() > 1)
                mMultiRedeem.setVisibility(View.VISIBLE);
            else
                mMultiRedeem.setVisibility(View.GONE);

            // One row per product, in list order.
            for (Product product : customerProducts.getProducts()) {
                mMergeAdapter.addView(new CustomerProductViewHolder(
                        LayoutInflater.from(getContext()).inflate(R.layout.listitem_customer_product_view_item, null),
                        product,
                        new BaseViewHolder.OnClickListener() {
                            @Override
                            public void onClick(Onclick onclick) {
                                getGlobalClickListener().onClickItem(onclick);
                            }
                        }
                ).getView());
            }
        } else {
            mMultiRedeem.setVisibility(View.GONE);
        }

        // Vouchers
        for (Voucher voucher : customerProducts.getVouchers()) {
            // Vouchers are added last, one row each.
            mMergeAdapter.addView(new CustomerVoucherViewHolder(
                    LayoutInflater.from(getContext()).inflate(R.layout.listitem_customer_voucher_view_item, null),
                    voucher,
                    new BaseViewHolder.OnClickListener() {
                        @Override
                        public void onClick(Onclick onclick) {
                            getGlobalClickListener().onClickItem(onclick);
                        }
                    }
            ).getView());
        }

        // A count of zero means no section added a row, for example all lists empty or every event
        // unresolved.
        if (mMergeAdapter.getItemCount() == 0) {
            mNoElementsTextView.setText(getString(R.string.label_no_wallet_elements));
            mNoElementsTextView.setVisibility(View.VISIBLE);
        }

        // A single refresh after all rows are appended.
        mMergeAdapter.notifyDataSetChanged();

        // Reached on every path, including an empty wallet.
        onLoadDone();
    }

    // endregion

}
