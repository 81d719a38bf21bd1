// Stand-in for Google Maps (Play services, not served by Maven Central): keeps the markers, the map
// type and the camera position it is given; draws nothing.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final View mView;
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private InfoWindowAdapter mInfoWindowAdapter;
    private int mMapType = MAP_TYPE_NORMAL;
    private LatLng mTarget = new LatLng(0, 0);
    private float mZoom = 2;

    GoogleMap(View view) {
        mView = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition(), options.getTitle(), options.getSnippet());
        mMarkers.add(marker);
        return marker;
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds != null) {
            int width = mView.getWidth() - 2 * update.padding;
            int height = mView.getHeight() - 2 * update.padding;
            if (width <= 0 || height <= 0) {
                throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
            }
            mTarget = update.bounds.getCenter();
            // Web Mercator: the world is 256 px wide at zoom 0 and doubles with each level.
            double lngSpan = update.bounds.northeast.longitude - update.bounds.southwest.longitude;
            if (lngSpan < 0) {
                lngSpan += 360;
            }
            double latSpan = mercatorY(update.bounds.northeast.latitude) - mercatorY(update.bounds.southwest.latitude);
            double zoomX = lngSpan > 0 ? Math.log(width * 360.0 / 256 / lngSpan) / Math.log(2) : 21;
            double zoomY = latSpan > 0 ? Math.log(height * 2 * Math.PI / 256 / latSpan) / Math.log(2) : 21;
            mZoom = (float) Math.max(0, Math.min(21, Math.min(zoomX, zoomY)));
        } else {
            mTarget = update.target;
            mZoom = update.zoom;
        }
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, latitude))));
        return Math.log((1 + sin) / (1 - sin)) / 2;
    }
}
