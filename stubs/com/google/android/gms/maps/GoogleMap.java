// Stand-in for com.google.android.gms.maps.GoogleMap (Google Maps Android API v2, the OnCameraChangeListener era).
package com.google.android.gms.maps;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A headless map: it keeps the markers, polygons and polylines added to it and the camera, and
 * hands events to the listeners set on it. Camera moves take effect at once; onCameraChange and
 * CancelableCallback.onFinish are posted to the main looper, as the library calls them after the
 * move. Zoom is kept within [2, 21].
 * <p>
 * Stand-in-only members, for tests: {@link #getMarkers()}, {@link #getPolygons()} and
 * {@link #getPolylines()} (what is on the map now, live lists), {@link #performMarkerClick(Marker)}
 * (a tap on a marker, going the library's way: the OnMarkerClickListener first, and if it does not
 * consume the click the default of centring on the marker and showing its info window) and
 * {@link #getInfoWindowView()} (the info window shown now, drawn through the InfoWindowAdapter).
 */
public final class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        /** Returns true when the click is consumed and the default behaviour must not run. */
        boolean onMarkerClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        /** The whole window, or null to use the default frame around getInfoContents. */
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();
    }

    private static final float MIN_ZOOM = 2.0F;
    private static final float MAX_ZOOM = 21.0F;

    /** The map view; SupportMapFragment sets it again when it builds a new view. */
    View view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final Set<Integer> decodedIcons = new HashSet<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0.0, 0.0), MIN_ZOOM);
    private OnCameraChangeListener onCameraChangeListener;
    private OnMarkerClickListener onMarkerClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private boolean myLocationEnabled;

    GoogleMap(View view) {
        this.view = view;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        applyCamera(update, null);
    }

    public void animateCamera(CameraUpdate update) {
        applyCamera(update, null);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        applyCamera(update, callback);
    }

    private void applyCamera(CameraUpdate update, final CancelableCallback callback) {
        CameraPosition next = update.move.apply(camera, view.getWidth(), view.getHeight(),
                view.getResources().getDisplayMetrics().density);
        final CameraPosition reached = new CameraPosition(next.target,
                Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom)));
        camera = reached;
        mainHandler.post(() -> {
            if (callback != null) {
                callback.onFinish();
            }
            if (onCameraChangeListener != null) {
                onCameraChangeListener.onCameraChange(reached);
            }
        });
    }

    /** Like the library, refuses an icon resource that does not decode to a bitmap. */
    public Marker addMarker(MarkerOptions options) {
        BitmapDescriptor icon = options.getIcon();
        if (icon != null && icon.getResourceId() != 0 && decodedIcons.add(icon.getResourceId())
                && BitmapFactory.decodeResource(view.getResources(), icon.getResourceId()) == null) {
            decodedIcons.remove(icon.getResourceId());
            throw new IllegalArgumentException("Failed to decode image. The provided image must be a Bitmap.");
        }
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(polygons, options);
        polygons.add(polygon);
        return polygon;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(polylines, options);
        polylines.add(polyline);
        return polyline;
    }

    /** The my-location layer; like the library it needs a location permission to turn on. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && view.getContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && view.getContext().checkCallingOrSelfPermission(
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    /** Stand-in only: the markers on the map now (Marker.remove takes a marker out of it). */
    public List<Marker> getMarkers() {
        return markers;
    }

    /** Stand-in only: the polygons on the map now. */
    public List<Polygon> getPolygons() {
        return polygons;
    }

    /** Stand-in only: the polylines on the map now. */
    public List<Polyline> getPolylines() {
        return polylines;
    }

    /**
     * Stand-in only: a tap on a marker that is on the map. Returns whether the listener consumed it;
     * if not, the camera centres on the marker and a marker with a title shows its info window.
     */
    public boolean performMarkerClick(Marker marker) {
        if (!markers.contains(marker)) {
            throw new IllegalArgumentException("the marker is not on the map");
        }
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
            return true;
        }
        animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        if (marker.getTitle() != null) {
            marker.showInfoWindow();
        }
        return false;
    }

    /**
     * Stand-in only: the info window shown now, as the InfoWindowAdapter draws it for the marker's
     * current title and snippet; null if none is shown or no adapter is set (the default window).
     */
    public View getInfoWindowView() {
        for (Marker marker : markers) {
            if (marker.isInfoWindowShown()) {
                if (infoWindowAdapter == null) {
                    return null;
                }
                View window = infoWindowAdapter.getInfoWindow(marker);
                return window != null ? window : infoWindowAdapter.getInfoContents(marker);
            }
        }
        return null;
    }
}
