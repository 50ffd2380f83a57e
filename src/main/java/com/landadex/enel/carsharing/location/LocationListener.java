package com.landadex.enel.carsharing.location;

import android.location.Location;

/**
 * Callbacks of LocationProvider (onLocation, onLocationError) and of LocationTracker
 * (onLocationChanged, onProviderDisabled). Every method has an empty default, so each user
 * overrides only the pair of its source.
 */
public interface LocationListener {

    /**
     * A fix from LocationProvider that meets its accuracy.
     */
    default void onLocation(Location location) {
    }

    /**
     * LocationProvider cannot deliver a fix: no permission or no enabled provider.
     */
    default void onLocationError(String error) {
    }

    /**
     * Every new fix reported by LocationTracker.
     */
    default void onLocationChanged(Location location) {
    }

    /**
     * A provider LocationTracker listens to was turned off.
     */
    default void onProviderDisabled(String provider) {
    }
}
