/*
 * Checks that the splash screen, run after sign-in, fills the local database, starts Main2Activity
 * and stores last_time.
 */
package com.nordenex.david.agriexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.nordenex.david.utilities.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;

/** First load. */
public class FirstLoadTest extends AppTest {

    @Test
    public void fillsDatabaseAndOpensMain() throws Exception {
        signIn("demo", "demo123");
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        idle();
        // demo's three mobiles after the "Todos" entry
        assertEquals(4, Utils.getDB(splash).getAllMobiles().size());
        assertEquals(Main2Activity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // last_time reads as 0 when absent, so any positive value shows that the load recorded it.
        assertTrue(datos().getLong("last_time", 0) > 0);
    }
}
