/*
 * Drives the push-alarm path from end to end. A push handed to MyFirebaseMessagingService is
 * stored in the "alarms" set of "Datos" and shown as a notification. Opening that notification, or
 * pushing while the alarms page is up, makes AlarmsFragment list the alarm. The helpers build the
 * push from key/value pairs, run the looper, and read the list's single row.
 */
package com.nordenex.david.agriexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.nordenex.david.fragments.AlarmsFragment;
import com.nordenex.david.services.MyFirebaseMessagingService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Alarms, and AlarmsFragment's reading of the "alarms" set. */
public class AlarmsTest extends AppTest {

    /** Delivers a push as Firebase does. */
    private static void push(String... keyValues) {
        // Arguments alternate key and value, and LinkedHashMap keeps their order; an odd count
        // fails on the missing value.
        Map<String, String> data = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) data.put(keyValues[i], keyValues[i + 1]);
        // A fresh service is built for each push and its receive method is called directly, so no
        // Firebase delivery is involved.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(data));
        idle();
    }

    private static View onlyRow(Main2Activity main) {
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof AlarmsFragment);
        ListView list = main.findViewById(R.id.list_mobiles);
        assertEquals(1, list.getAdapter().getCount());
        // A null convertView makes the adapter inflate a new row, so the test reads exactly what
        // the adapter binds.
        return list.getAdapter().getView(0, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void climatePushNotifiesAndItsIntentOpensAlarmsListingIt() throws Exception {
        signInAndLoad();
        ActivityController<Main2Activity> main = Robolectric.buildActivity(Main2Activity.class).setup();
        idle();
        push("alarm_type", "climate", "mobile_id", "101", "mobile_name", "Tractor Norte",
                "air_temp_avg", "31", "temperature_condition_color", "#FF0000", "relative_moisture_avg", "20",
                "drop_evaporation", "9", "deltat_condition_color", "#FFA500", "wind_speed_max", "12",
                "wind_speed_condition_color", "#00FF00", "c_time", "10:30", "farm_name", "La Vega",
                "field_name", "Parcela 3");
        assertEquals(1, datos().getStringSet("alarms", null).size());

        List<Notification> shown = shadowOf(context().getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        assertEquals("Alarma climática", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Traced from the push: mobile_name, then air_temp_avg with °, relative_moisture_avg with
        // %, drop_evaporation with dt, wind_speed_max with kmh, then c_time, farm_name and
        // field_name, joined by spaces; the colour keys do not appear in the text.
        assertEquals("Tractor Norte 31° 20% 9dt 12kmh 10:30 La Vega Parcela 3",
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Reads the Intent wrapped in the notification's PendingIntent without firing it.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Main2Activity.class.getName(), open.getComponent().getClassName());

        // Main2Activity is singleTop: the notification's intent reaches the running one.
        main.newIntent(open);
        idle();
        View row = onlyRow(main.get());
        assertEquals("Tractor Norte", text(row, R.id.txt_name_mobile_a));
        assertEquals("31°", text(row, R.id.txt_air_temp_avg_a));
        assertEquals("Parcela 3", text(row, R.id.txt_field_name_a));
        // Once the alarms are listed they are gone from storage: the key is removed, not left as
        // an empty set.
        assertFalse(datos().contains("alarms"));
    }

    @Test
    public void regionWarningPushedWhileAlarmsShownIsListedAsWarning() throws Exception {
        signInAndLoad();
        Main2Activity main = Robolectric.buildActivity(Main2Activity.class).setup().get();
        // The alarms page is open before the push, and the row is read without opening the page
        // again.
        drawer(main, R.id.nav_alarms);
        push("alarm_type", "warning_region", "mobile_id", "102", "mobile_name", "Pulverizador",
                "warning_region_name", "Zona A", "warning_region_color", "#0000FF", "c_time", "11:00");
        View row = onlyRow(main);
        assertEquals("Pulverizador", text(row, R.id.txt_name_mobile_a));
        // The push sends no climate values, so the temperature view carries the region name.
        assertEquals("Zona A", text(row, R.id.txt_air_temp_avg_a));
        assertEquals("11:00", text(row, R.id.txt_c_time));
        assertEquals(View.GONE, row.findViewById(R.id.txt_relative_moisture_avg_a).getVisibility());

        // leaving the alarms leaves none of their receivers registered with the activity
        drawer(main, R.id.nav_map);
        Intent reload = new Intent(AlarmsFragment.MyRequestReceiver.PROCESS_RESPONSE);
        // Checks every receiver the Application holds for the fragment's reload action, so a
        // receiver the fragment left behind would show up here.
        for (BroadcastReceiver r : shadowOf((Application) context()).getReceiversForIntent(reload))
            assertFalse(r instanceof AlarmsFragment.MyRequestReceiver);
    }
}
