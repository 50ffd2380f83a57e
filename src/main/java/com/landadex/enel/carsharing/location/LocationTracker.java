package com.landadex.enel.carsharing.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.landadex.enel.carsharing.permission.PermissionChecker;

/**
 * Follows the device position for the map screen through the platform LocationManager (GPS and
 * network providers) and hands every fix to its listener.
 */
public class LocationTracker implements android.location.LocationListener {
    private static final long MIN_TIME_MS = 5000L;
    private static final float MIN_DISTANCE_M = 10.0F;

    private final Context context;
    private final LocationManager locationManager;
    private LocationListener listener;
    private Fragment owner;
    private Location location;

    public LocationTracker(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationListener(LocationListener listener) {
        this.listener = listener;
    }

    /**
     * Fixes reach the listener only while this fragment is added to its activity.
     */
    public void setOwner(Fragment owner) {
        this.owner = owner;
    }

    /**
     * The latest fix, or before the first one the newest last known fix of the providers. Null
     * when there is none or the permission is missing.
     */
    public Location getLocation() {
        if (location == null && isPermitted()) {
            for (String provider : locationManager.getProviders(true)) {
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null && (location == null || last.getTime() > location.getTime())) {
                    location = last;
                }
            }
        }
        return location;
    }

    /**
     * getLocation() as a LatLng, or null.
     */
    public LatLng getLatLng() {
        Location current = getLocation();
        return current == null ? null : new LatLng(current.getLatitude(), current.getLongitude());
    }

    /**
     * Callers check the permission first.
     */
    public void startUpdates() {
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.getAllProviders().contains(provider)) {
                locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this,
                        Looper.getMainLooper());
            }
        }
    }

    public void stopUpdates() {
        locationManager.removeUpdates(this);
    }

    /**
     * Turns on the map's own position layer. It needs the location permission, so callers check
     * it first.
     */
    public void attachMap(GoogleMap map) {
        map.setMyLocationEnabled(true);
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
        if (listener != null && (owner == null || owner.isAdded())) {
            listener.onLocationChanged(location);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        if (listener != null && (owner == null || owner.isAdded())) {
            listener.onProviderDisabled(provider);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    private boolean isPermitted() {
        return PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
