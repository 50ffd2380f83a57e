package com.landadex.enel.carsharing.fragments;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.landadex.enel.carsharing.R;
import com.landadex.enel.carsharing.activity.dropoff.DropoffInfoActivity;
import com.landadex.enel.carsharing.location.LocationListener;
import com.landadex.enel.carsharing.location.LocationProvider;

/**
 * Drop-off button, the counterpart of PickUpFragment. A tap waits for a location fix, then opens
 * the drop-off screens with its lat, lon and accuracy; without a fix it says so.
 */
public class DropOffFragment extends Fragment {

    private LocationProvider locationProvider;
    /**
     * The screen the button sits on, kept like PickUpFragment's pickupMode.
     */
    private String dropOffMode;

    public static DropOffFragment newInstance(String dropOffMode) {
        DropOffFragment fragment = new DropOffFragment();
        fragment.dropOffMode = dropOffMode;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View layoutView = inflater.inflate(R.layout.fragment_drop_off_button, parent, false);
        locationProvider = new LocationProvider(getActivity(), 500.0F);
        layoutView.findViewById(R.id.dropOffButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                locationProvider.start(new LocationListener() {
                    @Override
                    public void onLocation(Location location) {
                        // Updates stop on the first fix, so one tap opens the screen once.
                        locationProvider.stop();
                        Intent intent = new Intent(getActivity(), DropoffInfoActivity.class);
                        intent.putExtra("lat", location.getLatitude());
                        intent.putExtra("lon", location.getLongitude());
                        intent.putExtra("accuracy", location.getAccuracy());
                        startActivity(intent);
                    }

                    @Override
                    public void onLocationError(String error) {
                        Toast.makeText(getActivity(), R.string.detail_dropoff_no_location, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
        return layoutView;
    }

    /**
     * Stopping the provider keeps a late fix from opening the drop-off screens after this one is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (locationProvider != null) {
            locationProvider.stop();
        }
    }
}
