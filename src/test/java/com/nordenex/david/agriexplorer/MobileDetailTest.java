/*
 * Checks the mobile detail reached from a list row. It covers the title, task, a three-row
 * measures table, the visible climate block with temperature and condition, and an RFID table of
 * two rows whose first row is "Operario".
 */
package com.nordenex.david.agriexplorer;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;

/** Mobile detail, opened from a row of the list. */
public class MobileDetailTest extends AppTest {

    /**
     * Reads the text of a TextView by id under any view, so it can read from the detail and from
     * its table rows alike.
     */
    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void listRowOpensDetailWithMeasuresClimateAndRfid() throws Exception {
        View v = openTractorDetail().getView();
        assertEquals("Tractor JD 6120", text(v, R.id.title_info_mobile));
        assertEquals("Arado", text(v, R.id.txt_task_info));

        ViewGroup measures = v.findViewById(R.id.tblInfo);
        assertEquals(3, measures.getChildCount());
        // The assertions fix speed at row index 2 and the 88.5 °C value at row index 1 of the
        // table.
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
