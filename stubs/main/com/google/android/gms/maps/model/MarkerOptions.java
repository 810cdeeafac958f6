// Stand-in for Google Maps' MarkerOptions (not served by the registries here): collects the
// position and icon that GoogleMap.addMarker turns into a Marker.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    /** The stand-in draws no marker, so the anchor is accepted and not kept. */
    public MarkerOptions anchor(float u, float v) {
        return this;
    }
}
