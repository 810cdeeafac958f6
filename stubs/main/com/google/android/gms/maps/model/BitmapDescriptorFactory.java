// Stand-in for Google Maps' BitmapDescriptorFactory (not served by the registries here): only
// fromBitmap, the one factory method the app calls.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    /**
     * Needs no maps initialisation here, unlike Google Maps.
     */
    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(bitmap);
    }
}
