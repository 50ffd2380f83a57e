// Stand-in for com.google.maps.android.clustering.view.ClusterRenderer (android-maps-utils 0.3/0.4).
package com.google.maps.android.clustering.view;

import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.Set;

/** Draws a ClusterManager's clusters and reports clicks on them. */
public interface ClusterRenderer<T extends ClusterItem> {
    void onClustersChanged(Set<? extends Cluster<T>> clusters);

    void setOnClusterClickListener(ClusterManager.OnClusterClickListener<T> listener);

    void setOnClusterItemClickListener(ClusterManager.OnClusterItemClickListener<T> listener);

    /** Called when the renderer is attached to the ClusterManager. */
    void onAdd();

    /** Called when the renderer is replaced. */
    void onRemove();
}
