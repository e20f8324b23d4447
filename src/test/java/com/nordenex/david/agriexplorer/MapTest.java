/*
 * Robolectric tests of the main screen's map as Main2Activity shows it: one marker per mobile
 * coloured by the drawer's colour mode, the camera fitted to the markers, the map-type and
 * location buttons, the info window, search picks and the refresh broadcast. Each test starts from
 * openMain, which signs in and loads, then builds the activity through setup. The helpers look up
 * the live GoogleMap through the fragment in content_frame on every call, so they read whatever is
 * on screen at that moment. Markers and list rows are compared as "title hexcolour" strings, with
 * the colour read from one pixel of the icon bitmap. GraphicsMode NATIVE makes Robolectric render
 * real pixels into those bitmaps.
 */
package com.nordenex.david.agriexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.nordenex.david.fragments.MapMainFragment;
import com.nordenex.david.fragments.SercheableFarmsList;
import com.nordenex.david.fragments.SercheableMobilesList;
import com.nordenex.david.models.Mobile;
import com.nordenex.david.models.Placemark;
import com.nordenex.david.utilities.Utils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The map of mobiles, marker info, colour mode, search on the map. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest extends AppTest {

    /**
     * Opaque ARGB colours, compared through Integer.toHexString. Because alpha is ff, every value
     * prints as eight lowercase digits, so GREEN becomes "ff2e7d32".
     */
    private static final int GREEN = 0xff2e7d32, RED = 0xffc62828, BLUE = 0xff1565c0, YELLOW = 0xfff9a825;

    /**
     * The controller is kept rather than the activity alone, so the search tests can pause and
     * resume the main screen around the dialog.
     */
    private ActivityController<Main2Activity> main;

    /**
     * Runs before every test. idle() follows setup so the first assertions see the screen after
     * the work that setup queued.
     */
    @Before
    public void openMain() throws Exception {
        signInAndLoad();
        main = Robolectric.buildActivity(Main2Activity.class).setup();
        idle();
    }

    /**
     * The fragment in content_frame is cast-free, but its child R.id.fragment is cast to
     * SupportMapFragment. So this is only usable while the map screen, not the list, is in
     * content_frame.
     */
    private GoogleMap map() {
        Fragment f = main.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return ((SupportMapFragment) f.getChildFragmentManager().findFragmentById(R.id.fragment)).getGoogleMap();
    }

    /** Title and icon colour of each marker. */
    private List<String> markers() {
        // The order follows map().getMarkers(), and the assertions depend on it. For example, a
        // green tractor gives "Tractor JD 6120 ff2e7d32".
        List<String> out = new ArrayList<>();
        for (Marker m : map().getMarkers())
            out.add(m.getTitle() + " " + Integer.toHexString(m.getIcon().getBitmap().getPixel(50, 60)));
        return out;
    }

    /**
     * Builds an expected entry in exactly the format markers() and rows() produce.
     */
    private static String mk(String title, int colour) {
        return title + " " + Integer.toHexString(colour);
    }

    private LatLng camera() {
        return map().getCameraPosition().target;
    }

    /**
     * A tolerance of 1e-6 degrees, because fitted centres are computed means and not stored
     * coordinates.
     */
    private void assertAt(double lat, double lon) {
        assertEquals(lat, camera().latitude, 1e-6);
        assertEquals(lon, camera().longitude, 1e-6);
    }

    /**
     * Clicks a view of the main activity by id, then lets the queued work run so the effect is
     * visible.
     */
    private void click(int id) {
        main.get().findViewById(id).performClick();
        idle();
    }

    /** Name and icon colour of the mobile list's rows ("Todos" draws no row). */
    private List<String> rows() {
        ListView list = main.get().findViewById(R.id.list_mobiles);
        List<String> out = new ArrayList<>();
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            Bitmap icon = ((BitmapDrawable) ((ImageButton) row.findViewById(R.id.img_icon)).getDrawable()).getBitmap();
            out.add(((Mobile) list.getAdapter().getItem(i)).getMobile_name() + " " + Integer.toHexString(icon.getPixel(50, 60)));
        }
        return out;
    }

    /** Opens the search from the toolbar menu; the map screen is paused meanwhile, as on a device. */
    private SearchMapDialog openSearch() {
        // The test asserts that the menu action starts SearchMapDialog. It then pauses the main
        // screen and builds the dialog from that same intent, so callers must resume main after
        // picking.
        Toolbar toolbar = main.get().findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_search, 0);
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SearchMapDialog.class.getName(), started.getComponent().getClassName());
        main.pause();
        return Robolectric.buildActivity(SearchMapDialog.class, started).setup().get();
    }

    /** Types a prefix in a search tab and returns its list. */
    private ListView pick(SearchMapDialog dialog, Class<?> tab, String typed, int expectedRows) {
        // Takes the first dialog fragment of the requested tab class and types into its field. The
        // row count is checked right after setText, so the filter must already have been applied
        // by then. If no fragment of that class exists, it throws an AssertionError naming the
        // class.
        for (Fragment f : dialog.getSupportFragmentManager().getFragments())
            if (tab.isInstance(f)) {
                View v = f.getView();
                ((EditText) v.findViewById(R.id.search_field)).setText(typed);
                ListView list = v.findViewById(R.id.selection_list);
                assertEquals(expectedRows, list.getAdapter().getCount());
                return list;
            }
        throw new AssertionError(tab);
    }

    @Test
    public void mapShowsMarkersByStatusFittedAndTogglesType() {
        // Worked fit: the latitudes span 37.882 to 37.92, so the centre latitude is 37.901. The
        // longitudes span -4.776 to -4.67, so the centre longitude is -4.723.
        assertEquals(List.of(mk("Tractor JD 6120", GREEN), mk("Cosechadora CX 8080", RED), mk("Pulverizador P-300", GREEN)), markers());
        assertAt((37.882 + 37.92) / 2, (-4.776 - 4.67) / 2);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map().getMapType());
        // The first press turns satellite into normal and stores it under "map_type". The second
        // press goes back, which proves it is a toggle.
        click(R.id.fab_type);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map().getMapType());
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, datos().getInt("map_type", 0));
        click(R.id.fab_type);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map().getMapType());
        // After two redraws there are still three markers, and MapMainFragment.data holds three.
        assertEquals(3, map().getMarkers().size());
        // each redraw forgets the markers of the one before
        assertEquals(3, MapMainFragment.data.size());
    }

    @Test
    public void myLocationButtonAsksPermissionThenGpsThenCentres() {
        // Keeps the request made when the fragment was created. assertNotSame then proves that the
        // button itself made a new request.
        Object asked = shadowOf(main.get()).getLastRequestedPermission(); // by the fragment's onCreate
        click(R.id.fab_location);
        assertNotSame(asked, shadowOf(main.get()).getLastRequestedPermission());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main.get()).getLastRequestedPermission().requestedPermissions[0]);

        // Once permission is granted but GPS is off, the button shows the no-GPS alert and leaves
        // my-location disabled.
        shadowOf((Application) context())
                .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        click(R.id.fab_location);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(main.get().getString(R.string.AlertMessageNoGps_message), message.getText().toString());
        assertFalse(map().isMyLocationEnabled());

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.5);
        here.setLongitude(-5.0);
        // Every provider gets the same last location, so the result does not depend on which
        // provider the screen reads.
        for (String p : lm.getAllProviders()) shadowOf(lm).setLastKnownLocation(p, here);
        click(R.id.fab_location);
        assertTrue(map().isMyLocationEnabled());
        assertAt(37.5, -5.0);
        // With GPS on, the camera centres on that location at zoom 20.
        assertEquals(20f, map().getCameraPosition().zoom, 0);
    }

    @Test
    public void infoWindowShowsMobileAndClickOpensDetail() {
        Marker tractor = map().getMarkers().get(0);
        GoogleMap.InfoWindowAdapter adapter = map().getInfoWindowAdapter();
        // getInfoWindow returns null, so the map uses getInfoContents for the window body inside
        // the default frame.
        assertNull(adapter.getInfoWindow(tractor));
        View v = adapter.getInfoContents(tractor);
        assertEquals("Tractor JD 6120 Tractor", ((TextView) v.findViewById(R.id.txt_mobile)).getText().toString());
        assertEquals("OLI P3", ((TextView) v.findViewById(R.id.txt_farm)).getText().toString());
        assertEquals("Arado Trabajando", ((TextView) v.findViewById(R.id.txt_status)).getText().toString());
        ViewGroup measures = v.findViewById(R.id.txt_measures);
        assertEquals(3, measures.getChildCount());
        assertEquals("12.4 km/h 2025-06-04 17:40:00", ((TextView) measures.getChildAt(0)).getText().toString());
        // The fuel line is a Spanned. Only the word "Normal" carries a green ForegroundColorSpan;
        // the rest of the text has no colour span.
        Spanned fuel = (Spanned) ((TextView) measures.getChildAt(1)).getText();
        assertEquals("63.0 % Normal 2025-06-04 17:40:00", fuel.toString());
        ForegroundColorSpan span = fuel.getSpans(0, fuel.length(), ForegroundColorSpan.class)[0];
        assertEquals(GREEN, span.getForegroundColor());
        assertEquals("Normal", fuel.subSequence(fuel.getSpanStart(span), fuel.getSpanEnd(span)).toString());

        // Calling the click listener directly opens the mobile's detail, whose title is then read
        // from the main activity.
        map().getOnInfoWindowClickListener().onInfoWindowClick(tractor);
        idle();
        assertEquals("Tractor JD 6120", ((TextView) main.get().findViewById(R.id.title_info_mobile)).getText().toString());
    }

    @Test
    public void colourModesRecolourMarkersAndMeasureKeepsOnlyItsMobiles() {
        // nav_pseudostatus recolours the same three markers to blue and yellow.
        drawer(main.get(), R.id.nav_pseudostatus);
        assertEquals(List.of(mk("Tractor JD 6120", BLUE), mk("Cosechadora CX 8080", YELLOW), mk("Pulverizador P-300", BLUE)), markers());
        // Item 3 chooses a measure, and markers are then drawn only for mobiles that have that
        // measure.
        drawer(main.get(), 3); // "Presión", only the sprayer has it
        assertEquals(List.of(mk("Pulverizador P-300", BLUE)), markers());
        drawer(main.get(), R.id.nav_list_mobiles);
        // The list keeps that filter and that colour.
        assertEquals(List.of("Pulverizador P-300 " + Integer.toHexString(BLUE)), rows());
        drawer(main.get(), R.id.nav_status);
        // Going back to nav_status restores green and red. The rows come in name order, unlike the
        // markers' order.
        assertEquals(List.of(mk("Cosechadora CX 8080", RED), mk("Pulverizador P-300", GREEN), mk("Tractor JD 6120", GREEN)), rows());
    }

    @Test
    public void searchPickCentresMapOnMobileOrFarm() {
        // "pu" leaves one mobile. Picking it finishes the dialog, and on resume the map centres on
        // that mobile at zoom 18.
        SearchMapDialog dialog = openSearch();
        ListView list = pick(dialog, SercheableMobilesList.class, "pu", 1);
        list.performItemClick(null, 0, 0);
        assertTrue(dialog.isFinishing());
        main.resume();
        idle();
        assertAt(37.885, -4.776);
        assertEquals(18f, map().getCameraPosition().zoom, 0);

        dialog = openSearch();
        list = pick(dialog, SercheableFarmsList.class, "finca la", 1);
        list.performItemClick(null, 0, 0);
        main.resume();
        idle();
        // A farm pick centres on its bounds: (37.9 + 37.93) / 2 = 37.915 and (-4.7 - 4.66) / 2 =
        // -4.68.
        assertAt((37.9 + 37.93) / 2, (-4.7 - 4.66) / 2);

        // a mobile picked after a farm drops the farm target
        pick(openSearch(), SercheableMobilesList.class, "pu", 1).performItemClick(null, 0, 0);
        main.resume();
        idle();
        assertAt(37.885, -4.776);
    }
    @Test
    public void searchListsTodosFirstAndItsPickRefitsTheMeasuresMobiles() {
        drawer(main.get(), 1); // "Combustible": the tractor and the harvester
        SearchMapDialog dialog = openSearch();
        ListView list = pick(dialog, SercheableMobilesList.class, "", 3);
        assertEquals("[Todos, Cosechadora CX 8080, Tractor JD 6120]", List.of(list.getAdapter().getItem(0), list.getAdapter().getItem(1), list.getAdapter().getItem(2)).toString());
        list.performItemClick(null, 1, 1);
        main.resume();
        idle();
        // Position 1 is the harvester, so the map centres on its coordinates.
        assertAt(37.92, -4.67);
        pick(openSearch(), SercheableMobilesList.class, "", 3).performItemClick(null, 0, 0);
        main.resume();
        idle();
        assertAt((37.882 + 37.92) / 2, (-4.77 - 4.67) / 2);
    }

    @Test
    public void noKnownIconLeavesEmptyMapAndEmptyBoundsAreCaught() {
        // The camera is saved first, so the test can show that fitting an empty set moves nothing.
        LatLng before = camera();
        main.pause(); // forgets the saved camera, so the resume fits the (empty) bounds
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context().getDatabasePath("agex_db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Shifting every icon id by 100 leaves no mobile with a known icon, so no marker is drawn.
        db.execSQL("UPDATE icons SET id = id + 100");
        db.close();
        main.resume();
        idle();
        assertEquals(0, map().getMarkers().size());
        assertEquals(before, camera());
    }

    @Test
    public void refreshBroadcastRedrawsMovedMarkerAndKeepsUsersCamera() {
        // The camera is moved away first, so the test can check that the redraw keeps the user's
        // view.
        map().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(1, 2), 9));
        idle();
        // Changes only the tractor's latitude in the database. The redraw must read it back, and
        // its marker stays first in the list.
        Placemark tractor = Utils.getDB(context()).getPlacemarksByMobile("101");
        tractor.setLat(38.0);
        Utils.getDB(context()).updatePlacemarck(tractor);
        // what Main2Activity.onTaskFinished sends after a refresh
        Intent refresh = new Intent(MapMainFragment.MyRequestReceiverMap.PROCESS_RESPONSE).addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context()).sendBroadcast(refresh);
        idle();
        assertEquals(3, map().getMarkers().size());
        assertEquals(new LatLng(38.0, -4.77), map().getMarkers().get(0).getPosition());
        assertAt(1, 2);
        assertEquals(9f, map().getCameraPosition().zoom, 0);
    }

}
