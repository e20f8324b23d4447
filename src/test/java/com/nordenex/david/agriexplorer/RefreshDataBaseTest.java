/*
 * Runs the splash load a second time, as a refresh does, over data that has already been stored.
 * The first test overwrites stored rows with stale values and checks that the reload restores them
 * without changing any table's row count, so saving updates rows rather than adding copies. The
 * second test signs in as another account and checks that removeInvalidMobiles keeps only the
 * mobiles in the quoted id list.
 */
package com.nordenex.david.agriexplorer;

import static org.junit.Assert.assertEquals;

import com.nordenex.david.database.DataBase;
import com.nordenex.david.models.Mobile;
import com.nordenex.david.models.Placemark;
import com.nordenex.david.utilities.Utils;

import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.Robolectric;

/** DataBase's save-or-update and removeInvalidMobiles as a repeated load (refresh) uses them. */
public class RefreshDataBaseTest extends AppTest {

    /**
     * Building SplashScreenActivity through setup starts a load, and idle lets it finish.
     */
    private static void load() {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        idle();
    }

    /**
     * A TreeSet sorts the ids, so toString gives the same order on every run.
     */
    private static TreeSet<String> placemarkIds(DataBase db) {
        TreeSet<String> ids = new TreeSet<>();
        for (Placemark p : db.getAllPlacemarks()) ids.add(p.getMobile_id());
        return ids;
    }

    @Test
    public void reloadUpdatesStoredRowsWithoutDuplicates() throws Exception {
        signInAndLoad();
        DataBase db = Utils.getDB(context());
        // Counts from the first load. Each one must match after the reload.
        int placemarks = db.getAllPlacemarks().size(), measures = db.getAllMeasureMobiles().size(), types = db.getAllMeasures().size();
        // stale local copies, saved over the loaded rows
        Mobile m = db.getMobileById("101");
        // saveMobile on an existing id is read back as "Parado", so it updates that row in place.
        m.setMobile_status("Parado");
        db.saveMobile(m);
        assertEquals("Parado", db.getMobileById("101").getMobile_status());
        Placemark p = db.getPlacemarksByMobile("101");
        p.setLat(1.0);
        db.savePlacemarck(p);
        // Stale values for an existing measure row and measure type. The reload must overwrite
        // them and must not add rows.
        db.saveMeasureMobile(0, "0 km/h", "2000-01-01 00:00:00", "#000000", "101", "", "x");
        db.saveMeasure(0, "Vieja");

        load();
        assertEquals(4, db.getAllMobiles().size());
        assertEquals(placemarks, db.getAllPlacemarks().size());
        assertEquals(measures, db.getAllMeasureMobiles().size());
        assertEquals(types, db.getAllMeasures().size());
        assertEquals("Trabajando", db.getMobileById("101").getMobile_status());
        assertEquals(37.882, db.getPlacemarksByMobile("101").getLat(), 1e-9);
        assertEquals("12.4 km/h", db.getMeasureByMobile(m, 0).getMeasure_value());
    }

    @Test
    public void reloadDropsMobilesNoLongerListed() throws Exception {
        signInAndLoad();
        signIn("otro", "otro123");
        load();
        DataBase db = Utils.getDB(context());
        // the task's quoted list "('201', '202')" keeps otro's mobiles and drops demo's
        assertEquals(3, Utils.aMobiles.size());
        assertEquals(null, db.getMobileById("101"));
        assertEquals("[201, 202]", placemarkIds(db).toString());

        // an empty mobiles reply gives "()": nothing is kept
        db.removeInvalidMobiles("()");
        // "()" leaves one entry in Utils.aMobiles and no placemark at all.
        assertEquals(1, Utils.aMobiles.size());
        assertEquals(0, db.getAllPlacemarks().size());
    }
}
