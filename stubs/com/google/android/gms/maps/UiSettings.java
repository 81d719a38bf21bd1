// Stand-in for Google Maps (Play services, not served by Maven Central): map UI switches, kept only.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean mZoomControlsEnabled;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControlsEnabled = enabled;
    }
}
