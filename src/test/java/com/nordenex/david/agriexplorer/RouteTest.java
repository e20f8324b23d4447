/*
 * Tests the tractor's route, drawn as KML layer items on MapFragmentRoute's map inside the
 * detail's route tab. It checks the items, the track's point count, the camera target, the map
 * type and the date label. It also covers ranges picked from the mnuDates dialog, replies for an
 * expired session, a stub server answering WARNING, a lost connection and a BLOCK that logs out.
 * The last test checks the order in which Mobile.getLastDate chooses its date field. openTractor
 * sets detail and main, which the other helpers need.
 */
package com.nordenex.david.agriexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.tabs.TabLayout;
import com.google.maps.android.kml.KmlPlacemark;
import com.nordenex.david.fragments.MapFragmentRoute;
import com.nordenex.david.fragments.MobileInfoRouteFragment;
import com.nordenex.david.models.Mobile;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A mobile's route (detail's route tab, menu mnuDates), and GetInfoMobile's replies. */
public class RouteTest extends AppTest {

    private Main2Activity main;
    private MobileInfoRouteFragment detail;

    /** The detail of "Tractor JD 6120", opened from its row in the list. */
    private void openTractor() throws Exception {
        // The activity is taken from the detail fragment, so menu clicks and started activities
        // are read from the same screen.
        detail = openTractorDetail();
        main = (Main2Activity) detail.getActivity();
    }

    /** Selects the route tab (coming from the information tab) and returns the route's map. */
    private GoogleMap showRoute() {
        // Tab 0 is selected first, so tab 1 is newly selected on every call rather than
        // reselected, and each call loads the route again.
        TabLayout tabs = detail.getView().findViewById(R.id.tabs);
        tabs.getTabAt(0).select();
        tabs.getTabAt(1).select();
        idle();
        return routeMap();
    }

    private GoogleMap routeMap() {
        return routePage().mapFragment.getGoogleMap();
    }

    private MapFragmentRoute routePage() {
        // Returns the first MapFragmentRoute among the detail's child fragments, or fails the
        // test.
        for (Fragment f : detail.getChildFragmentManager().getFragments()) {
            if (f instanceof MapFragmentRoute) return (MapFragmentRoute) f;
        }
        throw new AssertionError("no route page");
    }

    /** The points of the track line drawn by the KML layer. */
    private static List<?> track(GoogleMap map) {
        // Every layer item is cast to KmlPlacemark. The track is the first geometry whose object
        // is a List of points, while the start and end are single points.
        for (Object item : map.getLayerItems()) {
            Object geometry = ((KmlPlacemark) item).getGeometry().getGeometryObject();
            if (geometry instanceof List) return (List<?>) geometry;
        }
        throw new AssertionError("no track");
    }

    private static void assertFramed(GoogleMap map, double lat, double lon) {
        LatLng target = map.getCameraPosition().target;
        assertEquals(lat, target.latitude, 1e-6);
        assertEquals(lon, target.longitude, 1e-6);
    }

    private String routeLabel() {
        return ((TextView) detail.getView().findViewById(R.id.lbl_route_date)).getText().toString();
    }

    /**
     * DatePicker months are zero-based, so 5 is the sixth month. The positive button applies the
     * range, and idle lets the route reload.
     */
    private void pickRange(int fromDay, int toDay) {
        shadowOf(main).clickMenuItem(R.id.mnuDates);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) dialog.findViewById(R.id.date_from)).updateDate(2025, 5, fromDay);
        ((DatePicker) dialog.findViewById(R.id.date_to)).updateDate(2025, 5, toDay);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void routeTabDrawsAndFramesTheLastDay() throws Exception {
        openTractor();
        GoogleMap map = showRoute();
        // start, end and the track of 2025-06-04 (five points)
        assertEquals(3, map.getLayerItems().size());
        assertEquals(5, track(map).size());
        assertFramed(map, 37.875, -4.779);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        assertEquals("Fecha de ruta: 2025-06-04", routeLabel());

        // a route whose KML holds no point to frame is told as no data
        routePage().onTaskFinished("<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document></Document></kml>");
        assertEquals(0, map.getLayerItems().size());
        assertEquals("Sin datos", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickedRangeIsDrawnAndARangeWithoutPointsGivesNoData() throws Exception {
        openTractor();
        GoogleMap map = showRoute();
        pickRange(1, 2);
        // Days 1 to 2 give a four-point track, and the label shows the first day of the range.
        assertEquals(4, track(map).size());
        assertFramed(map, 37.8705, -4.7875);
        assertEquals("Fecha de ruta: 2025-06-01", routeLabel());

        // A single day without points clears the layer and gives "Sin datos".
        pickRange(3, 3);
        assertEquals(0, map.getLayerItems().size());
        assertEquals("Sin datos", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void routeRepliesOtherStatusWarningLostConnectionAndBlock() throws Exception {
        openTractor();
        String session = datos().getString("usr", "");
        // An unknown session value makes the route reply yield "Sin datos". The real session is
        // put back right after.
        datos().edit().putString("usr", "caducada").commit();
        showRoute();
        assertEquals("Sin datos", ShadowToast.getTextOfLatestToast());
        datos().edit().putString("usr", session).commit();

        int port = server.getPort();
        server.stop();
        // A stub on the real server's port answers every path with a WARNING body. A backlog of 0
        // lets HttpServer pick its default.
        HttpServer warning = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        warning.createContext("/", ex -> {
            byte[] body = "{\"status\":\"WARNING\",\"message\":\"Actualice la app\"}".getBytes(StandardCharsets.UTF_8);
            // The exact byte length is sent before the body, then the exchange is closed.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        warning.start();
        try {
            showRoute();
            assertEquals("Actualice la app", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            // With the stub stopped, nothing listens on the port, so the route request loses the
            // connection.
            warning.stop(0);
            showRoute();
            assertEquals("Se perdió la conexión con el servidor", ShadowToast.getTextOfLatestToast());
        } finally {
            warning.stop(0);
            // The real server returns on the same port, so the BLOCK step and later tests reach
            // it.
            server.start(port);
        }

        server.paycheckStatus = "BLOCK";
        showRoute();
        AlertDialog block = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cuenta bloqueada: demo", shadowOf(block).getMessage().toString());
        // The block dialog's positive button opens the login and removes "usr".
        block.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(datos().contains("usr"));
    }

    @Test
    public void lastDateTakesWorkingInsertThenInsertThenDataElseToday() {
        // Today in the default time zone, with the same pattern getLastDate returns.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        Mobile m = new Mobile();
        assertEquals(today, m.getLastDate());
        m.setLast_data("2025-06-01 10:00:00");
        assertEquals("2025-06-01", m.getLastDate());
        m.setLast_insert("2025-06-02 10:00:00");
        assertEquals("2025-06-02", m.getLastDate());
        m.setLast_working_insert("2025-06-03 10:00:00");
        assertEquals("2025-06-03", m.getLastDate());
        // an unreadable first date falls back to today, not to the later fields
        m.setLast_working_insert("sin fecha");
        assertEquals(today, m.getLastDate());
    }
}
