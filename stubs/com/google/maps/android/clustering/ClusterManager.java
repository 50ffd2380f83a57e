// Stand-in for com.google.maps.android.clustering.ClusterManager (android-maps-utils 0.3/0.4, the OnCameraChangeListener era).
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.view.ClusterRenderer;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Groups the added items by distance at the camera's zoom and has its renderer draw them. The
 * grouping is the library's non-hierarchical distance-based one: each item not yet placed gathers
 * the items within 100 dp of it (a square, at the whole zoom level), an item going to the nearest
 * such group. Here cluster() runs at once on the caller's thread, not in a background task.
 */
public class ClusterManager<T extends ClusterItem>
        implements GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener {
    private static final int MAX_DISTANCE_AT_ZOOM = 100;

    private final GoogleMap map;
    private final MarkerManager markerManager;
    private final MarkerManager.Collection markers;
    private final MarkerManager.Collection clusterMarkers;
    private final List<T> items = new ArrayList<>();
    private ClusterRenderer<T> renderer;
    private CameraPosition previousCameraPosition;
    private OnClusterClickListener<T> onClusterClickListener;
    private OnClusterItemClickListener<T> onClusterItemClickListener;

    public ClusterManager(Context context, GoogleMap map, MarkerManager markerManager) {
        this.map = map;
        this.markerManager = markerManager;
        markers = markerManager.newCollection();
        clusterMarkers = markerManager.newCollection();
        renderer = new DefaultClusterRenderer<>(context, map, this);
        renderer.onAdd();
    }

    public MarkerManager.Collection getMarkerCollection() {
        return markers;
    }

    public MarkerManager.Collection getClusterMarkerCollection() {
        return clusterMarkers;
    }

    /** Replaces the renderer, handing it the click listeners, and draws the items again. */
    public void setRenderer(ClusterRenderer<T> view) {
        renderer.setOnClusterClickListener(null);
        renderer.setOnClusterItemClickListener(null);
        clusterMarkers.clear();
        markers.clear();
        renderer.onRemove();
        renderer = view;
        renderer.onAdd();
        renderer.setOnClusterClickListener(onClusterClickListener);
        renderer.setOnClusterItemClickListener(onClusterItemClickListener);
        cluster();
    }

    public void addItem(T item) {
        items.add(item);
    }

    /** Forgets the items; the markers stay until the next cluster(). */
    public void clearItems() {
        items.clear();
    }

    /** Groups the items at the current zoom and has the renderer redraw them. */
    public void cluster() {
        renderer.onClustersChanged(clusters(map.getCameraPosition().zoom));
    }

    /** Groups again only when the zoom changed since the last call: a pan keeps the groups. */
    @Override
    public void onCameraChange(CameraPosition position) {
        if (previousCameraPosition != null && previousCameraPosition.zoom == position.zoom) {
            return;
        }
        previousCameraPosition = map.getCameraPosition();
        cluster();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        return markerManager.onMarkerClick(marker);
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        onClusterClickListener = listener;
        renderer.setOnClusterClickListener(listener);
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        onClusterItemClickListener = listener;
        renderer.setOnClusterItemClickListener(listener);
    }

    private Set<Cluster<T>> clusters(float zoom) {
        double halfSpan = MAX_DISTANCE_AT_ZOOM / Math.pow(2, (int) zoom) / 256 / 2;
        int count = items.size();
        double[] x = new double[count];
        double[] y = new double[count];
        for (int i = 0; i < count; i++) {
            LatLng position = items.get(i).getPosition();
            double sin = Math.sin(Math.toRadians(position.latitude));
            x[i] = position.longitude / 360.0 + 0.5;
            y[i] = 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI);
        }
        double[] distance = new double[count];
        List<StaticCluster<T>> owner = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            owner.add(null);
        }
        Set<Cluster<T>> result = new LinkedHashSet<>();
        for (int candidate = 0; candidate < count; candidate++) {
            if (owner.get(candidate) != null) {
                continue;
            }
            StaticCluster<T> cluster = new StaticCluster<>(items.get(candidate).getPosition());
            result.add(cluster);
            for (int i = 0; i < count; i++) {
                if (Math.abs(x[i] - x[candidate]) > halfSpan || Math.abs(y[i] - y[candidate]) > halfSpan) {
                    continue;
                }
                double d = (x[i] - x[candidate]) * (x[i] - x[candidate])
                        + (y[i] - y[candidate]) * (y[i] - y[candidate]);
                if (owner.get(i) != null) {
                    if (distance[i] < d) {
                        continue;
                    }
                    owner.get(i).items.remove(items.get(i));
                }
                distance[i] = d;
                owner.set(i, cluster);
                cluster.items.add(items.get(i));
            }
        }
        return result;
    }

    /** A cluster at the position of the item that gathered it. */
    private static class StaticCluster<T extends ClusterItem> implements Cluster<T> {
        private final LatLng position;
        private final List<T> items = new ArrayList<>();

        StaticCluster(LatLng position) {
            this.position = position;
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public Collection<T> getItems() {
            return items;
        }

        @Override
        public int getSize() {
            return items.size();
        }
    }

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }
}
