// Stand-in for Google Maps (Play services, not served by Maven Central): a marker icon, the
// default marker of a hue (degrees on the colour wheel), which the stand-in map draws as a dot.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    public final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
