package com.landadex.enel.carsharing.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landadex.enel.carsharing.R;
import com.landadex.enel.carsharing.RentalDetailResponse;

/**
 * The price tab of the rental detail. It keeps the last detail it was given and shows it as soon
 * as its view exists; subclasses choose what is shown.
 */
public abstract class PriceFragment extends Fragment {

    protected TextView rateView;
    protected TextView minutesView;
    protected TextView amountView;
    private RentalDetailResponse rentalDetail;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View layoutView = inflater.inflate(R.layout.fragment_price, parent, false);
        rateView = (TextView) layoutView.findViewById(R.id.price_rate);
        minutesView = (TextView) layoutView.findViewById(R.id.price_minutes);
        amountView = (TextView) layoutView.findViewById(R.id.price_amount);
        if (rentalDetail != null) {
            showPrice(rentalDetail);
        }
        return layoutView;
    }

    public void setRentalDetail(RentalDetailResponse rentalDetail) {
        this.rentalDetail = rentalDetail;
        if (rateView != null) {
            showPrice(rentalDetail);
        }
    }

    /**
     * Called with the views bound.
     */
    protected abstract void showPrice(RentalDetailResponse rentalDetail);
}
