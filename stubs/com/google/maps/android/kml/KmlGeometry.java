// Stand-in for the geometry a maps-utils KML placemark holds (com.google.maps.android.kml Point /
// LineString, not available here): a LatLng for a Point, an ArrayList<LatLng> for a LineString.
package com.google.maps.android.kml;

public final class KmlGeometry {
    private final Object geometryObject;

    KmlGeometry(Object geometryObject) {
        this.geometryObject = geometryObject;
    }

    /** A LatLng for a Point, an ArrayList of LatLng for a LineString. */
    public Object getGeometryObject() {
        return geometryObject;
    }
}
