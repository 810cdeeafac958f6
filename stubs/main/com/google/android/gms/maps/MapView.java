// Stand-in for Google Maps' MapView (not served by the registries here): an empty FrameLayout that
// draws no map. Of the lifecycle calls it has only those the app makes, and they do nothing.
// getMapAsync posts the hand-over of its one GoogleMap to the main looper through View.post, so
// onMapReady runs once the view is attached to a window, after the caller has returned, as
// FragmentMapBase expects; later calls get the same GoogleMap.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private GoogleMap map;

    public MapView(Context context) {
        super(context);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    /**
     * No main-thread check here; Google Maps throws IllegalStateException off it.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        post(() -> {
            if (map == null) map = new GoogleMap(this);
            callback.onMapReady(map);
        });
    }

    /** For tests: the GoogleMap once getMapAsync has handed it out, else null. */
    public GoogleMap getMap() {
        return map;
    }
}
