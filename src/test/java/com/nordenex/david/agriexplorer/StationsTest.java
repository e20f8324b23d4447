/*
 * Signs in, loads data and opens the climate section of Main2Activity from the drawer, then checks
 * the station table. It expects stations first and then rows for mobiles with climate data, a
 * rebuild from the database when the stations broadcast arrives, and a tap on a mobile row opening
 * its detail in content_frame.
 */
package com.nordenex.david.agriexplorer;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nordenex.david.fragments.MobileInfoRouteFragment;
import com.nordenex.david.fragments.StationsFragment;
import com.nordenex.david.utilities.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Weather stations. */
public class StationsTest extends AppTest {

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsPerStationAndClimateMobileRebuiltOnBroadcastMobileRowOpensDetail() throws Exception {
        signInAndLoad();
        Main2Activity main = Robolectric.buildActivity(Main2Activity.class).setup().get();
        idle();
        drawer(main, R.id.nav_climate);

        ViewGroup table = main.findViewById(R.id.tblClimateInfo);
        // Row 0 is a station and row 2 is a mobile, so stations are listed before mobiles, with
        // three rows in all.
        View oli = table.getChildAt(0);
        assertEquals("EM-OLI", text(oli, R.id.txt_station_name));
        assertEquals("13kmh NE", text(oli, R.id.txt_wind));
        assertEquals("04-06 17:30", text(oli, R.id.txt_date));
        assertEquals("JD6120", text(table.getChildAt(2), R.id.txt_station_name));
        assertEquals(3, table.getChildCount());

        // a reload that brings no stations: the broadcast rebuilds the table from the database
        Utils.getDB(main).clearTableStations();
        // The intent uses the receiver's PROCESS_RESPONSE action with the default category. With
        // the stations table cleared, only the mobile's row is rebuilt.
        LocalBroadcastManager.getInstance(main).sendBroadcast(
                new Intent(StationsFragment.MyRequestReceiverStations.PROCESS_RESPONSE).addCategory(Intent.CATEGORY_DEFAULT));
        idle();
        assertEquals(1, table.getChildCount());
        assertEquals("JD6120", text(table.getChildAt(0), R.id.txt_station_name));

        // Tapping the remaining mobile row puts MobileInfoRouteFragment in content_frame, whose
        // title shows the mobile's full name.
        table.getChildAt(0).performClick();
        idle();
        MobileInfoRouteFragment detail = (MobileInfoRouteFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertEquals("Tractor JD 6120", text(detail.getView(), R.id.title_info_mobile));
    }
}
