// Stand-in for the Google Maps SDK's com.google.android.gms.maps.model.Marker (not available here).
// A marker on the stand-in GoogleMap: it keeps its options and what the app sets on it. Equality is
// identity, as the app uses markers as map keys.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;
    private final String title;
    private final BitmapDescriptor icon;
    private float anchorU = 0.5f;
    private float anchorV = 1.0f;
    private float rotation;

    /** Made by GoogleMap.addMarker. */
    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setAnchor(float anchorU, float anchorV) {
        this.anchorU = anchorU;
        this.anchorV = anchorV;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    // ----- test-facing getters -----

    /** Test-facing: the title from the marker's options. */
    public String getTitle() {
        return title;
    }

    /** Test-facing: the icon from the marker's options. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    /** Test-facing: horizontal anchor (0.5 until setAnchor). */
    public float getAnchorU() {
        return anchorU;
    }

    /** Test-facing: vertical anchor (1.0 until setAnchor). */
    public float getAnchorV() {
        return anchorV;
    }

    /** Test-facing: the rotation in degrees (0 until setRotation). */
    public float getRotation() {
        return rotation;
    }
}
