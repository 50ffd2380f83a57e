package com.landadex.enel.carsharing.fragments;

import com.landadex.enel.carsharing.R;
import com.landadex.enel.carsharing.RentalDetailResponse;

/**
 * The price tab of a picked-up rental: the rate, the minutes so far and the amount so far.
 */
public class PickupPriceFragment extends PriceFragment {

    @Override
    protected void showPrice(RentalDetailResponse rentalDetail) {
        rateView.setText(getString(R.string.detail_price_rate, rentalDetail.getPricePerMinute()));
        minutesView.setText(getString(R.string.detail_price_minutes, rentalDetail.getMinutes()));
        amountView.setText(getString(R.string.detail_price_amount, rentalDetail.getAmount()));
    }
}
