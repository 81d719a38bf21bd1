// Stand-in for Google Maps (Play services, not served by Maven Central): map UI switches; the
// stand-in map has no zoom controls to show.
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
