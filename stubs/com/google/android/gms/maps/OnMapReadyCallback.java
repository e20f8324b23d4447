// Stand-in for the Google Maps SDK's com.google.android.gms.maps.OnMapReadyCallback (not available here).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
