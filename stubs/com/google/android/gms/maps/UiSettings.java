// Stand-in for the Google Maps SDK's com.google.android.gms.maps.UiSettings (not available here).
// It only records the flags the app sets, so tests can read them back.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean mapToolbarEnabled = true;
    private boolean myLocationButtonEnabled = true;

    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    /** Test-facing: the last value given to setMapToolbarEnabled (true until set). */
    public boolean isMapToolbarEnabled() {
        return mapToolbarEnabled;
    }

    /** Test-facing: the last value given to setMyLocationButtonEnabled (true until set). */
    public boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }
}
