/*
 * Sets the server's payment-check status and runs a load through one of three paths: the splash
 * screen, the refresh menu or MainIntentService. It then checks the dialogs, toasts and stored
 * state each status leaves. shown() counts only dialogs that are still showing with an exact
 * message, so a count of 1 after two loads means the alert was not stacked. Pressing the positive
 * button of the latest dialog drives the logout that follows a block.
 */
package com.nordenex.david.agriexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.nordenex.david.services.MainIntentService;
import com.nordenex.david.utilities.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The payment check and the other statuses of a load, as the first load, the refresh menu
 * (GetPlacemarksTask2) and the 15-minute service (ProgressNotification) meet them.
 */
public class RefreshStatusTest extends AppTest {

    private Main2Activity main;

    /**
     * hasFCM is set before the main screen is built, so it does not renew the token.
     */
    private void openMain() throws Exception {
        signInAndLoad();
        datos().edit().putBoolean("hasFCM", true).commit();
        main = Robolectric.buildActivity(Main2Activity.class).setup().get();
        idle();
    }

    private void runService() {
        // create() then startCommand with flags 0 and start id 1 runs the service's command once.
        // Calling this twice is two service runs.
        Robolectric.buildService(MainIntentService.class).create().startCommand(0, 1);
        idle();
    }

    private void refreshMenu() {
        // The menu item is taken from the toolbar and passed to onOptionsItemSelected, as a tap
        // would pass it.
        MenuItem item = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.mnuRefresh);
        main.onOptionsItemSelected(item);
        idle();
    }

    private static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static int shown(String message) {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && message.equals(message(d))) n++;
        return n;
    }

    private static void pressPositive() {
        // android.R.id.button1 is the positive button of an AlertDialog.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle();
    }

    /** Unpaid (BLOCK): no data; the dialog's button signs out and opens the login. */
    private static void assertBlockedAndLoggedOut(Activity activity) {
        // After the button: "usr" is gone, Utils.isLogout is set, one mobile row is left and
        // LoginActivity is the next activity started.
        pressPositive();
        assertFalse(datos().contains("usr"));
        assertTrue(Utils.isLogout);
        assertEquals(1, Utils.getDB(context()).getAllMobiles().size());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void untouchedPaymentCheckBlocksFirstLoadAndLogsOut() throws Exception {
        // A null status is what the splash load treats as blocked.
        server.paycheckStatus = null;
        signIn("demo", "demo123");
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        idle();
        assertEquals(1, shown("La cuenta 'demo' tiene pagos pendientes. Contacte con su proveedor para reactivar el servicio."));
        assertBlockedAndLoggedOut(splash);
    }

    @Test
    public void refreshMenuShowsAlertOnce() throws Exception {
        openMain();
        server.paycheckStatus = "ALERT";
        refreshMenu();
        refreshMenu();
        assertEquals(1, shown("Aviso de pago para demo"));
        // An alert keeps the loaded data, four mobile rows.
        assertEquals(4, Utils.getDB(main).getAllMobiles().size());
    }

    @Test
    public void serviceAlertSavesDataAndIsShownOnce() throws Exception {
        openMain();
        // The tables are emptied first, so four rows afterwards prove the service saved the reply
        // despite the alert.
        Utils.getDB(main).clearTables();
        server.paycheckStatus = "ALERT";
        runService();
        runService();
        assertEquals(1, shown("Aviso de pago para demo"));
        assertEquals(4, Utils.getDB(main).getAllMobiles().size());
    }

    @Test
    public void serviceBlockLogsOut() throws Exception {
        openMain();
        server.paycheckStatus = "BLOCK";
        runService();
        // "> 0" allows the block dialog to be shown more than once.
        assertTrue(shown("Cuenta bloqueada: demo") > 0);
        assertBlockedAndLoggedOut(main);
    }

    @Test
    public void serviceWarningAsksForUpdateErrorsAreToasted() throws Exception {
        openMain();
        String last = datos().getString("last_update", "");
        server.paycheckStatus = "WARNING";
        runService();
        // WARNING stores need_app_update and shows the update dialog.
        assertTrue(datos().getBoolean("need_app_update", false));
        assertTrue(shown(main.getString(R.string.update_app)) > 0);
        pressPositive();
        // The default is true here, so false proves the flag was written false after the button
        // was pressed.
        assertFalse(datos().getBoolean("need_app_update", true));

        server.paycheckStatus = "ERROR";
        runService();
        assertEquals("Mensaje de ERROR", ShadowToast.getTextOfLatestToast());

        // The real server is stopped so the service loses the connection. It is restarted in
        // finally on the backend.port property, even if runService throws.
        server.stop();
        try {
            runService();
        } finally {
            server.start(Integer.getInteger("backend.port"));
        }
        assertEquals(main.getString(R.string.msg_lost_conection), ShadowToast.getTextOfLatestToast());
        // A failed load leaves last_update untouched.
        assertEquals(last, datos().getString("last_update", ""));
    }
}
