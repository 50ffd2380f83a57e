// Stand-in for com.google.maps.android.clustering.ClusterItem (android-maps-utils 0.3/0.4).
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

/** An item a ClusterManager places and groups on the map. */
public interface ClusterItem {
    LatLng getPosition();
}
