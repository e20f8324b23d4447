// Stand-in for the Google Maps SDK's com.google.android.gms.maps.CameraUpdate (not available here).
// An opaque description of a camera move, made by CameraUpdateFactory and applied by GoogleMap.moveCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final CameraPosition position; // set for newCameraPosition
    private final LatLng target;           // set for newLatLngZoom
    private final float zoom;
    private final LatLngBounds bounds;     // set for newLatLngBounds

    CameraUpdate(CameraPosition position, LatLng target, float zoom, LatLngBounds bounds) {
        this.position = position;
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
    }

    /** The camera that results from applying this update to the current one. */
    CameraPosition applyTo(CameraPosition current) {
        if (position != null) {
            return position;
        }
        if (bounds != null) {
            // A bounds update centres the camera on the bounds; the zoom is left as it was.
            return new CameraPosition(bounds.getCenter(), current.zoom);
        }
        return new CameraPosition(target, zoom);
    }
}
