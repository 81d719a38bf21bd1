// Stand-in for Google Maps (Play services, not served by Maven Central): map-ready callback.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
