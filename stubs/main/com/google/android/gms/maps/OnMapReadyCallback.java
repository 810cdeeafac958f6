// Stand-in for Google Maps' OnMapReadyCallback (not served by the registries here): what
// MapView.getMapAsync hands its GoogleMap to.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
