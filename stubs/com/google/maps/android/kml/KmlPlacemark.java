// Stand-in for maps-utils' com.google.maps.android.kml.KmlPlacemark (not available here).
// One KML Placemark element and its Point or LineString geometry.
package com.google.maps.android.kml;

public final class KmlPlacemark {
    private final KmlGeometry geometry;

    KmlPlacemark(KmlGeometry geometry) {
        this.geometry = geometry;
    }

    /** The placemark's geometry, or null when it had no Point or LineString. */
    public KmlGeometry getGeometry() {
        return geometry;
    }
}
