/*
 * Checks Utils' text and icon helpers: date labels, HTML-entity conversion, and SVG marker
 * rendering to a bitmap. Native graphics mode gives the rendered bitmap real pixels to read.
 */
package com.nordenex.david.agriexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.nordenex.david.models.Icon;
import com.nordenex.david.utilities.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** Utils' text and icon helpers behind the labels, info windows, lists and markers. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilsTest extends AppTest {

    @Test
    public void dateLabelsAndEntities() {
        // A timestamp from today comes back as the time only, another day keeps the full date, and
        // empty input stays empty.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertEquals("14:05:00", Utils.getDateString(today + " 14:05:00"));
        assertEquals("2001-02-03 04:05:06", Utils.getDateString("2001-02-03 04:05:06"));
        assertEquals("", Utils.getDateString("")); // no last_update stored yet
        assertEquals("Maíz ñ 20°C &amp;", Utils.Convert("Ma&iacute;z &ntilde; 20u00b0C &amp;"));
    }

    @Test
    public void markerIconRendersInItsColour() {
        Icon arrow = new Icon(); // the stand-in's icon 1
        arrow.setWidth(40);
        arrow.setHeight(40);
        arrow.setPath("M20 2 L36 36 L20 28 L4 36 Z");
        // A 40 by 40 icon renders as a 100 by 100 bitmap. The centre, (20,20) in icon units, lies
        // inside the arrow and takes the fill colour, while (2,2) stays 0. A null SVG gives a null
        // bitmap.
        Bitmap b = Utils.renderToBitmap(Utils.buildSVGStr(arrow, "#2E7D32"));
        assertEquals(100, b.getWidth());
        assertEquals(100, b.getHeight());
        assertEquals(Color.parseColor("#2E7D32"), b.getPixel(50, 50));
        assertEquals(0, b.getPixel(2, 2)); // outside the path: transparent
        assertNull(Utils.renderToBitmap(null));
    }
}
