// Stand-in for maps-utils' com.google.maps.android.kml.KmlLayer (not available here).
// Parses KML text with Android's XmlPullParser (via XmlPullParserFactory): Document and Folder
// elements become (nested) KmlContainers, Placemark elements KmlPlacemarks whose Point gives a
// LatLng and whose LineString gives an ArrayList<LatLng> (coordinates are whitespace-separated
// "lon,lat[,alt]" tuples). addLayerToMap records every placemark on the stand-in GoogleMap
// (GoogleMap.getLayerItems()).
package com.google.maps.android.kml;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class KmlLayer {
    private final GoogleMap map;
    /** Top-level Document/Folder elements. */
    private final List<KmlContainer> containers = new ArrayList<>();
    /** Placemarks outside any container. */
    private final List<KmlPlacemark> placemarks = new ArrayList<>();

    /**
     * The context is ignored here; the library uses it when it renders the layer.
     */
    public KmlLayer(GoogleMap map, InputStream stream, Context context)
            throws XmlPullParserException, IOException {
        this.map = map;
        try {
            parse(stream);
        } finally {
            stream.close();
        }
    }

    private void parse(InputStream stream) throws XmlPullParserException, IOException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(stream, null);

        Deque<KmlContainer> open = new ArrayDeque<>();
        boolean inPlacemark = false;
        KmlGeometry geometry = null;
        String geometryElement = null; // "Point" or "LineString" while inside one

        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                // Only containers, placemarks and Point or LineString coordinates are read; names,
                // styles and ExtendedData, which the library parses, are skipped.
                String name = parser.getName();
                if (name.equals("Document") || name.equals("Folder")) {
                    KmlContainer container = new KmlContainer();
                    if (open.isEmpty()) {
                        containers.add(container);
                    } else {
                        open.peek().addContainer(container);
                    }
                    open.push(container);
                } else if (name.equals("Placemark")) {
                    inPlacemark = true;
                    geometry = null;
                    geometryElement = null;
                } else if (inPlacemark && (name.equals("Point") || name.equals("LineString"))) {
                    geometryElement = name;
                } else if (name.equals("coordinates") && geometryElement != null && geometry == null) {
                    ArrayList<LatLng> points = parseCoordinates(parser.nextText());
                    if (geometryElement.equals("Point")) {
                        if (points.isEmpty()) {
                            throw new XmlPullParserException("Point without coordinates", parser, null);
                        }
                        geometry = new KmlGeometry(points.get(0));
                    } else {
                        geometry = new KmlGeometry(points);
                    }
                }
            } else if (event == XmlPullParser.END_TAG) {
                String name = parser.getName();
                if (name.equals("Document") || name.equals("Folder")) {
                    if (!open.isEmpty()) {
                        open.pop();
                    }
                } else if (name.equals("Placemark") && inPlacemark) {
                    // A Polygon or MultiGeometry placemark gets null geometry here, whereas the
                    // library parses those types too.
                    KmlPlacemark placemark = new KmlPlacemark(geometry);
                    if (open.isEmpty()) {
                        placemarks.add(placemark);
                    } else {
                        open.peek().addPlacemark(placemark);
                    }
                    inPlacemark = false;
                    geometry = null;
                    geometryElement = null;
                } else if (name.equals("Point") || name.equals("LineString")) {
                    geometryElement = null;
                }
            }
        }
    }

    /** "lon,lat[,alt]" tuples separated by whitespace. */
    private static ArrayList<LatLng> parseCoordinates(String text) throws XmlPullParserException {
        ArrayList<LatLng> points = new ArrayList<>();
        for (String tuple : text.trim().split("\\s+")) {
            if (tuple.isEmpty()) {
                continue;
            }
            String[] parts = tuple.split(",");
            if (parts.length < 2) {
                throw new XmlPullParserException("bad KML coordinates: " + tuple);
            }
            try {
                double lon = Double.parseDouble(parts[0].trim());
                double lat = Double.parseDouble(parts[1].trim());
                points.add(new LatLng(lat, lon));
            } catch (NumberFormatException e) {
                throw new XmlPullParserException("bad KML coordinates: " + tuple);
            }
        }
        return points;
    }

    /** Records every placemark of the layer, at any depth, on the map. */
    public void addLayerToMap() {
        for (KmlPlacemark placemark : placemarks) {
            // The library draws placemarks as map features such as markers and polylines; here the
            // placemark itself is recorded, so GoogleMap.getMarkers() does not change.
            map.addLayerItem(placemark);
        }
        for (KmlContainer container : containers) {
            addContainerToMap(container);
        }
    }

    private void addContainerToMap(KmlContainer container) {
        for (KmlPlacemark placemark : container.getPlacemarks()) {
            map.addLayerItem(placemark);
        }
        for (KmlContainer nested : container.getContainers()) {
            addContainerToMap(nested);
        }
    }

    public Iterable<KmlContainer> getContainers() {
        return containers;
    }
}
