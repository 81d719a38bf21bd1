// Stand-in for Google Maps (Play services, not served by Maven Central): a marker icon (default
// marker of a hue).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
