// Stand-in for Google Maps' BitmapDescriptor (not served by the registries here): keeps the bitmap
// it was made from, so a test can look at a marker's icon.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** For tests: the bitmap this icon was made from. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
