/*
 * Runs BitmapWorkerTask2's background step directly on the test thread with three names, one of
 * them repeated, and checks the icons table. NATIVE graphics mode gives real bitmap drawing under
 * Robolectric.
 */
package com.nordenex.david.agriexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.nordenex.david.models.Icon;
import com.nordenex.david.tasks.BitmapWorkerTask2;
import com.nordenex.david.utilities.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** Icons fetched by name (a JSON array body to get_icons) and saved. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IconsTest extends AppTest {

    @Test
    public void namedIconsAreSavedUnderTheirIds() {
        new BitmapWorkerTask2(context()).doInBackground(new ArrayList<>(Arrays.asList("flecha", "gota", "flecha")));
        Map<Integer, Icon> icons = Utils.getDB(context()).getAllIcons();
        // The repeated flecha leaves one row, so three names give two icons.
        assertEquals(2, icons.size());
        // Keys are the ids the backend gives, 1 and 4, not positions in the request.
        assertEquals("flecha", icons.get(1).getName());
        assertEquals("gota", icons.get(4).getName());
        assertTrue(icons.get(4).getPath().startsWith("<?xml"));
        assertNotNull(Utils.getDB(context()).getIcon("gota"));
    }
}
