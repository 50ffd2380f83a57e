package com.landadex.enel.carsharing.fragments;

import android.view.View;

import com.landadex.enel.carsharing.R;
import com.landadex.enel.carsharing.RentalDetailResponse;

/**
 * The price tab before the pickup: only the rate, since nothing is charged yet.
 */
public class StandardPriceFragment extends PriceFragment {

    @Override
    protected void showPrice(RentalDetailResponse rentalDetail) {
        rateView.setText(getString(R.string.detail_price_rate, rentalDetail.getPricePerMinute()));
        minutesView.setVisibility(View.GONE);
        amountView.setVisibility(View.GONE);
    }
}
