// Stand-in for Google Maps' UiSettings (not served by the registries here): only the compass
// switch the app turns off.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean compassEnabled = true;

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }
}
