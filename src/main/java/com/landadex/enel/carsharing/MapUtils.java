package com.landadex.enel.carsharing;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.clustering.Cluster;
import com.landadex.enel.carsharing.model.Veicolo;

/**
 * Bounds helpers for the map camera.
 */
public class MapUtils {
    /**
     * Bounds can frame the camera only when they span an area. Bounds built from a single point do
     * not.
     */
    public static boolean isValidBounds(LatLngBounds bounds) {
        return bounds != null && !bounds.northeast.equals(bounds.southwest);
    }

    /**
     * The bounds enclosing every vehicle of the cluster.
     */
    public static LatLngBounds getClusterBounds(Cluster<Veicolo> cluster) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Veicolo v : cluster.getItems()) {
            builder.include(v.getPosition());
        }
        return builder.build();
    }
}
