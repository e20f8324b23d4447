/*
 * Tests the three refresh paths: the refresh menu, resuming the screen and the repeating alarm's
 * service. loadedMain empties the tables after a full load and back-dates last_update, so one
 * mobile row left means "not reloaded" and four means "reloaded". assertReloaded also checks that
 * last_update changed and that the label shows the new stamp.
 */
package com.nordenex.david.agriexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.nordenex.david.services.MainIntentService;
import com.nordenex.david.utilities.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/** Refresh from the menu, on resume after 15 minutes and from the 15-minute alarm. */
public class RefreshTest extends AppTest {

    /**
     * A stamp far in the past, so a resume always sees it as older than 15 minutes and any real
     * load replaces it.
     */
    private static final String OLD = "2020-01-01 08:00:00";

    /** Signs in, loads, opens the main screen (token already registered) and empties the data. */
    private static ActivityController<Main2Activity> loadedMain() throws Exception {
        signInAndLoad();
        datos().edit().putBoolean("hasFCM", true).commit();
        ActivityController<Main2Activity> main = Robolectric.buildActivity(Main2Activity.class).setup();
        idle();
        // One mobile row is left after clearTables, the state the assertions treat as "not
        // reloaded".
        Utils.getDB(context()).clearTables();
        datos().edit().putString("last_update", OLD).commit();
        return main;
    }

    /** The data is back, last_update is now and the label says so. */
    private static void assertReloaded(Main2Activity main) {
        assertEquals(4, Utils.getDB(main).getAllMobiles().size());
        String last = datos().getString("last_update", "");
        assertNotEquals(OLD, last);
        // The label is the lbl_last_update string, a space, and Utils.getDateString applied to the
        // stored stamp.
        assertEquals(main.getString(R.string.lbl_last_update) + " " + Utils.getDateString(last),
                ((TextView) main.findViewById(R.id.lbl_updating_state)).getText().toString());
    }

    @Test
    public void menuRefreshReloadsAndEnablesItemAgain() throws Exception {
        Main2Activity main = loadedMain().get();
        MenuItem refresh = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.mnuRefresh);
        // Returns true, and once the load finishes the item is enabled again.
        assertTrue(main.onOptionsItemSelected(refresh));
        idle();
        assertReloaded(main);
        assertTrue(refresh.isEnabled());
    }

    @Test
    public void resumeReloadsOnlyWhenLastUpdateIs15MinutesOld() throws Exception {
        ActivityController<Main2Activity> main = loadedMain();
        // A stamp 14 minutes old, in the same pattern as the stored one. Resuming with it must not
        // reload.
        String fresh = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 14 * 60000));
        datos().edit().putString("last_update", fresh).commit();
        main.pause().resume();
        idle();
        assertEquals(1, Utils.getDB(context()).getAllMobiles().size());
        datos().edit().putString("last_update", OLD).commit();
        main.pause().resume();
        idle();
        assertReloaded(main.get());
    }

    @Test
    public void alarmEvery15MinutesStartsServiceThatReloads() throws Exception {
        Main2Activity main = loadedMain().get();
        // 15 * 60 * 1000 = 900000 ms between runs.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(main.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(15 * 60 * 1000L, alarm.getIntervalMs());
        // The saved intent of the alarm's PendingIntent. The test starts the service with it
        // directly instead of waiting for the alarm.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(MainIntentService.class.getName(), fired.getComponent().getClassName());
        Robolectric.buildService(MainIntentService.class, fired).create().startCommand(0, 1);
        idle();
        assertReloaded(main);
    }
}
