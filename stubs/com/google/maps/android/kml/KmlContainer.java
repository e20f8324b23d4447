// Stand-in for maps-utils' com.google.maps.android.kml.KmlContainer (not available here).
// A KML Document or Folder element: the containers and placemarks directly inside it.
package com.google.maps.android.kml;

import java.util.ArrayList;
import java.util.List;

public final class KmlContainer {
    private final List<KmlContainer> containers = new ArrayList<>();
    private final List<KmlPlacemark> placemarks = new ArrayList<>();

    KmlContainer() {
    }

    void addContainer(KmlContainer container) {
        containers.add(container);
    }

    void addPlacemark(KmlPlacemark placemark) {
        placemarks.add(placemark);
    }

    public boolean hasContainers() {
        return !containers.isEmpty();
    }

    public Iterable<KmlContainer> getContainers() {
        return containers;
    }

    public boolean hasPlacemarks() {
        return !placemarks.isEmpty();
    }

    public Iterable<KmlPlacemark> getPlacemarks() {
        return placemarks;
    }
}
