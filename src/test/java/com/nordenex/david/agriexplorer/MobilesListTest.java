package com.nordenex.david.agriexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.nordenex.david.fragments.MapMainFragment;
import com.nordenex.david.models.Mobile;
import com.nordenex.david.utilities.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** List of mobiles. */
public class MobilesListTest extends AppTest {

    /**
     * Kept as a controller so the search test can pause and resume the screen around the dialog.
     */
    private ActivityController<Main2Activity> main;

    /**
     * The order matters: data is loaded before the activity is built, and the drawer then replaces
     * the content with the list.
     */
    private ListView openList() throws Exception {
        signInAndLoad();
        main = Robolectric.buildActivity(Main2Activity.class).setup();
        idle();
        drawer(main.get(), R.id.nav_list_mobiles);
        return main.get().findViewById(R.id.list_mobiles);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsShowStatusMeasureAndIconShowsMobileOnMap() throws Exception {
        ListView list = openList();
        // "Todos" first (no row drawn), then the three mobiles by name
        assertEquals(4, list.getAdapter().getCount());
        // getChildAt counts laid-out children. Here the list shows from position 0, so child 3 is
        // the tractor at adapter position 3.
        View tractor = list.getChildAt(3);
        assertEquals("Tractor Tractor JD 6120", text(tractor, R.id.txt_name_mobile));
        assertEquals("OLI  P3 Trabajando", text(tractor, R.id.txt_field_name));
        assertEquals("12.4 km/h", text(tractor, R.id.txt_status));
        // Child 1 is the harvester, shown at 0.0 km/h.
        assertEquals("0.0 km/h", text(list.getChildAt(1), R.id.txt_status));

        // The icon click switches content_frame to the map fragment and centres it on the
        // tractor's stored coordinates.
        tractor.findViewById(R.id.img_icon).performClick();
        idle();
        MapMainFragment map = (MapMainFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
        SupportMapFragment smf = (SupportMapFragment) map.getChildFragmentManager().findFragmentById(R.id.fragment);
        assertEquals(new LatLng(37.8820, -4.7700), smf.getGoogleMap().getCameraPosition().target);
    }

    @Test
    public void rowsOfMobilesLackingAMeasureAreDrawnWithoutIt() throws Exception {
        // The harvester's speed row (measure 0) is deleted before the screen is built.
        // placemark_type is set to "1" beforehand, so the row's last-transmission text shows the
        // measure-1 value and its time, and the status text is empty.
        signInAndLoad();
        SQLiteDatabase db = Utils.getDB(context()).getWritableDatabase();
        String[] harvesterSpeed = {"102", "0"};
        db.delete("measures_by_mobile", "mobile_id = ? AND measure_id = ?", harvesterSpeed);
        Utils.placemark_type = "1";
        main = Robolectric.buildActivity(Main2Activity.class).setup();
        idle();
        drawer(main.get(), R.id.nav_list_mobiles);
        ListView list = main.get().findViewById(R.id.list_mobiles);
        Mobile harvester = (Mobile) list.getAdapter().getItem(1);
        assertEquals("Cosechadora CX 8080", harvester.getMobile_name());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("", text(row, R.id.txt_status));
        assertEquals("21.0 % 2025-06-03 12:10:00", text(row, R.id.txt_last_transmition));

        // the harvester loses the selected measure: only it leaves the list, and its row is blank
        String[] harvesterFuel = {"102", "1"};
        // getView is called again without any notify or reload. The blank view and the shorter
        // Utils.aMobiles show that the row is rebuilt from the current data: only the harvester is
        // dropped.
        db.delete("measures_by_mobile", "mobile_id = ? AND measure_id = ?", harvesterFuel);
        assertNull(list.getAdapter().getView(1, null, list).findViewById(R.id.txt_name_mobile));
        assertEquals(2, Utils.aMobiles.size());
        assertFalse(Utils.aMobiles.contains(harvester));
    }

    @Test
    public void searchSelectsOneInTheList() throws Exception {
        ListView list = openList();
        // From the list, the search menu starts SearchDialog, not the map's dialog.
        shadowOf(main.get()).clickMenuItem(R.id.action_search);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SearchDialog.class.getName(), intent.getComponent().getClassName());
        main.pause();

        SearchDialog search = Robolectric.buildActivity(SearchDialog.class, intent).setup().get();
        ((EditText) search.findViewById(R.id.search_field)).setText("pul");
        ListView found = search.findViewById(R.id.selection_list);
        assertEquals(1, found.getAdapter().getCount());
        found.performItemClick(null, 0, 0);
        assertTrue(search.isFinishing());

        main.resume();
        idle();
        assertEquals(2, list.getSelectedItemPosition());
    }
}
