package com.landadex.enel.carsharing.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.landadex.enel.carsharing.R;

/**
 * The search button of the booking screen. A tap calls startSearch on the hosting activity, which
 * must implement SearchListener.
 */
public class ButtonFragment extends Fragment {

    /**
     * Implemented by the host to run the search.
     */
    public interface SearchListener {
        void startSearch();
    }

    /**
     * The text is not used; the button label comes from the layout.
     */
    public static ButtonFragment newInstance(String text) {
        return new ButtonFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View layoutView = inflater.inflate(R.layout.fragment_search_button, parent, false);
        layoutView.findViewById(R.id.searchBookingButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SearchListener) getActivity()).startSearch();
            }
        });
        return layoutView;
    }
}
