// Stand-in for Google Maps' CameraUpdate (not served by the registries here): a camera move made by
// CameraUpdateFactory, either to a given CameraPosition or to fit a LatLngBounds. GoogleMap applies
// it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Holds its target as plain fields, unlike the Maps SDK class, which wraps an opaque object.
 */
public final class CameraUpdate {
    final CameraPosition position;
    final LatLngBounds bounds;

    CameraUpdate(CameraPosition position, LatLngBounds bounds) {
        this.position = position;
        this.bounds = bounds;
    }
}
