/*
 * Opens the help page after a full load and checks the device facts it shows. It then presses the
 * send button and checks that the chooser wraps an ACTION_SEND mail carrying two things: a content
 * URI to a cache copy of the database, and the FCM token in its text.
 */
package com.nordenex.david.agriexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Help screen and the mail with a copy of the database. */
public class HelpTest extends AppTest {

    private static String text(Main2Activity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void showsDeviceFactsAndMailsDatabaseCopy() throws Exception {
        // Fixes ANDROID_ID so the device id shown is known in advance.
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        signInAndLoad();
        datos().edit().putBoolean("hasFCM", true).commit();
        Main2Activity main = Robolectric.buildActivity(Main2Activity.class).setup().get();
        drawer(main, R.id.nav_help);
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        assertEquals("1.0", text(main, R.id.app_version));
        assertEquals(token, text(main, R.id.text_fcm));
        assertEquals("test-device", text(main, R.id.text_device_id));
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, text(main, R.id.text_model));
        assertEquals(Build.VERSION.RELEASE, text(main, R.id.text_android_version));

        main.findViewById(R.id.btnSendRequest).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // demo is the user signed in by signInAndLoad, and the URI points into the cache directory
        // where the copy is written.
        assertEquals(Uri.parse("content://com.nordenex.david.agriexplorer/cache/agex_db_demo.db"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("FCM token: " + token));
        File copy = new File(main.getCacheDir(), "agex_db_demo.db");
        // Equal lengths show that the copy holds the whole agex_db database file, not a part of
        // it.
        assertEquals(main.getDatabasePath("agex_db").length(), copy.length());
    }
}
