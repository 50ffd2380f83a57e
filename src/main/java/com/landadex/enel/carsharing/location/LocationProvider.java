package com.landadex.enel.carsharing.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.landadex.enel.carsharing.permission.PermissionChecker;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the platform for a fix at least as accurate as the given number of metres. Fixes keep
 * coming to onLocation until stop() is called; the caller stops on the first one it uses.
 */
public class LocationProvider implements android.location.LocationListener {
    private final Context context;
    private final LocationManager locationManager;
    private final float accuracy;
    private LocationListener listener;

    public LocationProvider(Context context, float accuracy) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.accuracy = accuracy;
    }

    /**
     * Reports onLocationError without the location permission or with no enabled GPS or network
     * provider. Otherwise updates are requested, and a last known fix that is accurate enough is
     * reported at once.
     */
    public void start(LocationListener listener) {
        this.listener = listener;
        if (PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            listener.onLocationError("Location permission not granted");
            return;
        }
        List<String> providers = new ArrayList<>();
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.getAllProviders().contains(provider)
                    && locationManager.isProviderEnabled(provider)) {
                providers.add(provider);
            }
        }
        if (providers.isEmpty()) {
            listener.onLocationError("No location provider enabled");
            return;
        }
        for (String provider : providers) {
            locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
        }
        // Checked after registering, so a listener that stops on this fix also removes the updates.
        for (String provider : providers) {
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null && last.getAccuracy() <= accuracy) {
                onLocationChanged(last);
                return;
            }
        }
    }

    public void stop() {
        locationManager.removeUpdates(this);
        listener = null;
    }

    /**
     * Fixes less accurate than the required metres are skipped.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (listener != null && location.getAccuracy() <= accuracy) {
            listener.onLocation(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
