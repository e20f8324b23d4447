/*
 * Signs in and loads, then checks that a LoginTask reply closes its progress dialog on
 * Main2Activity. It then confirms logout from the drawer and checks the preferences, the backend
 * session, the local database and the switch to LoginActivity.
 */
package com.nordenex.david.agriexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import com.nordenex.david.tasks.LoginTask;
import com.nordenex.david.utilities.PeticionPost;
import com.nordenex.david.utilities.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Log out from the drawer. */
public class LogoutTest extends AppTest {

    @Test
    public void confirmedLogoutEndsSessionClearsDataAndShowsLogin() throws Exception {
        // The device the session was opened from (signIn sends "test-device").
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        signInAndLoad();
        // Read before logout, because logout removes usr.
        String session = datos().getString("usr", "");
        datos().edit().putBoolean("hasFCM", true).commit();
        Main2Activity main = Robolectric.buildActivity(Main2Activity.class).setup().get();
        idle();
        // a reply with the progress dialog shown closes it, though this screen has no txtError
        new LoginTask(main, true).execute(new PeticionPost(Utils.URL_DOMAIN + Utils.PAYCHECK_CONTROLLER));
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        drawer(main, R.id.nav_logout);
        // button1 is the dialog's positive button, so this click confirms the logout.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle();
        assertFalse(datos().contains("usr"));
        assertFalse(datos().contains("hasFCM"));
        // The backend no longer knows the session, so the logout reached it with the stored id.
        assertFalse(server.hasSession(session));
        // The mobiles table shrinks from the four rows of the first load to one.
        assertEquals(1, Utils.getDB(main).getAllMobiles().size());
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
