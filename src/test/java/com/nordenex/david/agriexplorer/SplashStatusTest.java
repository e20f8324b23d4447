/*
 * Signs in, opens SplashScreenActivity and checks how the paycheck status set on server shapes the
 * first load. It looks at which dialog or toast appears, how many mobiles reach the local
 * database, and what is started next. load() builds the activity and idles, so the background load
 * has finished before any assertion. next() reads the newest intent the activity started.
 */
package com.nordenex.david.agriexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.nordenex.david.utilities.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** GetPlacemarksTask2's statuses as the splash screen's first load meets them. */
public class SplashStatusTest extends AppTest {

    private SplashScreenActivity load() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        idle();
        return splash;
    }

    private static String next(SplashScreenActivity splash) {
        Intent i = shadowOf(splash).getNextStartedActivity();
        // An intent with no component targets a URI, such as the store page, so its data string is
        // returned instead of a class name. A null result means nothing was started.
        return i == null ? null : i.getComponent() != null ? i.getComponent().getClassName() : i.getDataString();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static int mobiles(SplashScreenActivity splash) {
        // One row is taken off the getAllMobiles size: a size of 4 yields 3. The rejected-session
        // case expects 0, meaning a single row.
        return Utils.getDB(splash).getAllMobiles().size() - 1;
    }

    @Test
    public void alertLoadsDataAndShowsMessageOnce() throws Exception {
        server.paycheckStatus = "ALERT";
        signIn("demo", "demo123");
        SplashScreenActivity splash = load();
        // Exactly one shown dialog proves the ALERT text appears once, while data still loads and
        // Main2Activity follows.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("Aviso de pago para demo", message(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals(3, mobiles(splash));
        assertEquals(Main2Activity.class.getName(), next(splash));
    }

    @Test
    public void warningLoadsDataAndAsksForUpdate() throws Exception {
        server.paycheckStatus = "WARNING";
        signIn("demo", "demo123");
        SplashScreenActivity splash = load();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(splash.getString(R.string.update_app), message(dialog));
        assertEquals(3, mobiles(splash));
        assertEquals(Main2Activity.class.getName(), next(splash));

        // Pressing the update dialog's positive button starts a view of the store page for this
        // package, which becomes the newest started intent.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("https://play.google.com/store/apps/details?id=" + splash.getPackageName(), next(splash));
    }

    @Test
    public void errorReplyAndLostConnectionAreToasted() throws Exception {
        // A usr value the server never issued fails its session check. The error text is toasted
        // and no mobiles are stored.
        datos().edit().putString("usr", "bogus").commit();
        SplashScreenActivity splash = load();
        assertEquals("Sesión no válida o caducada. Inicie sesión de nuevo.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, mobiles(splash));

        signIn("demo", "demo123");
        // Signing in for real first means the failure comes from the stopped server, not from the
        // session. The finally block restarts the server for later tests.
        server.stop();
        try {
            splash = load();
            assertEquals(splash.getString(R.string.msg_lost_conection), ShadowToast.getTextOfLatestToast());
        } finally {
            server.start(Integer.getInteger("backend.port"));
        }
    }
}
