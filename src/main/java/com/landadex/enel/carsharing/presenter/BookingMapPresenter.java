package com.landadex.enel.carsharing.presenter;

import android.content.Context;
import android.location.Location;
import android.view.Menu;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.landadex.enel.carsharing.AppState;
import com.landadex.enel.carsharing.MapSettings;
import com.landadex.enel.carsharing.MapUtils;
import com.landadex.enel.carsharing.R;
import com.landadex.enel.carsharing.model.Veicolo;

/**
 * Presenter of an active booking or rental: the camera keeps the user and the vehicle in view,
 * and the menu offers no logout while the rental goes on.
 */
public class BookingMapPresenter extends DefaultMapPresenter {
    private final AppState session;
    private Veicolo rentalVehicle;

    public BookingMapPresenter(Context context, AppState session, MapSettings settings) {
        super(context, settings);
        this.session = session;
    }

    @Override
    public void prepareMenu(Menu menu) {
        super.prepareMenu(menu);
        menu.findItem(R.id.action_logout).setVisible(false);
    }

    /**
     * Encloses the last fix and the vehicle: the rental vehicle if one was set, else the session
     * vehicle. Null when neither is known.
     */
    @Override
    public LatLngBounds getBounds() {
        Location location = settings.getLocation();
        Veicolo vehicle = rentalVehicle != null ? rentalVehicle : session.getVehicle();
        if (location == null && vehicle == null) {
            return null;
        }
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        if (location != null) {
            builder.include(new LatLng(location.getLatitude(), location.getLongitude()));
        }
        if (vehicle != null) {
            builder.include(vehicle.getLatLng());
        }
        return builder.build();
    }

    @Override
    public void setRentalVehicle(Veicolo vehicle) {
        this.rentalVehicle = vehicle;
    }

    /**
     * Frames the user together with the vehicle, or only the user when that is all there is.
     */
    @Override
    protected void onFirstLocation(GoogleMap map, Location location) {
        LatLngBounds bounds = getBounds();
        if (MapUtils.isValidBounds(bounds)) {
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, FIRST_FIX_PADDING));
        } else {
            super.onFirstLocation(map, location);
        }
    }
}
