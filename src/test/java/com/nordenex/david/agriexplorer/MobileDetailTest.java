package com.nordenex.david.agriexplorer;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.nordenex.david.fragments.MobileInfoRouteFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 8: mobile detail, opened from a row of the list. */
public class MobileDetailTest extends AppTest {

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void listRowOpensDetailWithMeasuresClimateAndRfid() throws Exception {
        signInAndLoad();
        Main2Activity main = Robolectric.buildActivity(Main2Activity.class).setup().get();
        idle();
        drawer(main, R.id.nav_list_mobiles);
        ListView list = main.findViewById(R.id.list_mobiles);
        list.performItemClick(list.getChildAt(3), 3, 3);
        idle();

        MobileInfoRouteFragment detail = (MobileInfoRouteFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        View v = detail.getView();
        assertEquals("Tractor JD 6120", text(v, R.id.title_info_mobile));
        assertEquals("Arado", text(v, R.id.txt_task_info));

        ViewGroup measures = v.findViewById(R.id.tblInfo);
        assertEquals(3, measures.getChildCount());
        assertEquals("Velocidad", text(measures.getChildAt(2), R.id.measure_celd));
        assertEquals("12.4 km/h", text(measures.getChildAt(2), R.id.value_celd));
        assertEquals("88.5 °C", text(measures.getChildAt(1), R.id.value_celd));

        assertEquals(View.VISIBLE, v.findViewById(R.id.climate_data).getVisibility());
        assertEquals("28°", text(v, R.id.air_temp_value_celd));
        assertEquals("Favorable", text(v, R.id.climate_condition_value_celd));

        // RFID rows sorted by type, descending
        ViewGroup rfid = v.findViewById(R.id.tblInfoRfid);
        assertEquals(2, rfid.getChildCount());
        assertEquals("Operario", text(rfid.getChildAt(0), R.id.measure_celd));
        assertEquals("OP-007", text(rfid.getChildAt(0), R.id.value_celd));
        assertEquals("A-0042", text(rfid.getChildAt(1), R.id.value_celd));
    }
}
