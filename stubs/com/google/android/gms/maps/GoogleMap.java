// Stand-in for Google Maps (Play services, not served by Maven Central): a plain map without
// tiles. Its view is an opaque plain background on which each marker stands where the camera
// position puts it (Web Mercator), as a dot in the marker's hue with its title; a tap on a marker
// shows the info window that the InfoWindowAdapter gives, above the marker; a tap on the map
// closes it.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final int DOT = 16;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final FrameLayout mView;
    private final UiSettings mUiSettings = new UiSettings();
    private InfoWindowAdapter mInfoWindowAdapter;
    private View mInfoWindow;
    private View mInfoMarker;
    private LatLng mTarget = new LatLng(0, 0);
    private float mZoom = 2;

    GoogleMap(Context context) {
        mView = new FrameLayout(context) {
            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                super.onLayout(changed, left, top, right, bottom);
                place();
            }
        };
        mView.setBackgroundColor(0xFFE9E5DC);
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfoWindow(null, null);
            }
        });
    }

    View getView() {
        return mView;
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(options.getPosition(), options.getTitle(), options.getSnippet());
        ShapeDrawable dot = new ShapeDrawable(new OvalShape());
        dot.getPaint().setColor(Color.HSVToColor(new float[] { options.getIcon() != null ? options.getIcon().hue : 0, 1, 1 }));
        dot.setIntrinsicWidth(DOT);
        dot.setIntrinsicHeight(DOT);
        final TextView label = new TextView(mView.getContext());
        label.setText(marker.getTitle());
        label.setTextColor(Color.BLACK);
        label.setGravity(Gravity.CENTER_HORIZONTAL);
        label.setCompoundDrawablesWithIntrinsicBounds(null, dot, null, null);
        label.setTag(marker);
        label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfoWindow(marker, label);
            }
        });
        mView.addView(label, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return marker;
    }

    /** The stand-in draws one plain map for every type. */
    public void setMapType(int type) {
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
        place();
    }

    /**
     * Shows the adapter's window for the marker above its label (the adapter's contents in a
     * plain frame when it gives no window), in place of the one shown; none for a null marker.
     */
    private void showInfoWindow(Marker marker, View label) {
        mView.removeView(mInfoWindow);
        mInfoWindow = marker != null && mInfoWindowAdapter != null ? mInfoWindowAdapter.getInfoWindow(marker) : null;
        if (marker != null && mInfoWindowAdapter != null && mInfoWindow == null) {
            mInfoWindow = mInfoWindowAdapter.getInfoContents(marker);
            if (mInfoWindow != null) {
                mInfoWindow.setBackgroundColor(Color.WHITE);
            }
        }
        if (mInfoWindow != null) {
            mInfoMarker = label;
            mView.addView(mInfoWindow, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /** Puts each marker's dot on its point, its title below, and the info window above it. */
    private void place() {
        double scale = 256 * Math.pow(2, mZoom);
        for (int i = 0; i < mView.getChildCount(); i++) {
            View child = mView.getChildAt(i);
            if (child.getTag() instanceof Marker) {
                LatLng at = ((Marker) child.getTag()).getPosition();
                child.setX((float) (mView.getWidth() / 2.0 + (at.longitude - mTarget.longitude) / 360 * scale) - child.getWidth() / 2f);
                child.setY((float) (mView.getHeight() / 2.0 - (mercatorY(at.latitude) - mercatorY(mTarget.latitude)) / (2 * Math.PI) * scale) - DOT / 2f);
            }
        }
        if (mInfoWindow != null) {
            // centred above the marker, kept within the map
            mInfoWindow.setX(Math.max(0, Math.min(mView.getWidth() - mInfoWindow.getWidth(),
                    mInfoMarker.getX() + (mInfoMarker.getWidth() - mInfoWindow.getWidth()) / 2f)));
            mInfoWindow.setY(mInfoMarker.getY() - mInfoWindow.getHeight());
        }
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, latitude))));
        return Math.log((1 + sin) / (1 - sin)) / 2;
    }
}
