/*
 * Drives LoginActivity under Robolectric against the backend held in server: it types a user and
 * password, presses the login button, then checks the datos() preferences, the error label and the
 * next started activity. Each test builds a fresh activity. The lost-connection test stops the
 * server and restarts it on the backend.port setting in a finally block, so later tests can still
 * reach it.
 */
package com.nordenex.david.agriexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Sign in. */
public class SignInTest extends AppTest {

    /**
     * Both fields are set before the click. idle() runs after it so that work queued by the click
     * has finished before the caller asserts.
     */
    private LoginActivity typeAndSend(String user, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.txtUser)).setText(user);
        ((EditText) activity.findViewById(R.id.txtPassword)).setText(password);
        activity.findViewById(R.id.btnLogin).performClick();
        idle();
        return activity;
    }

    @Test
    public void knownUserSignsInAndOpensSplash() {
        LoginActivity activity = typeAndSend("demo", "demo123");
        // The usr key holds the session id returned by sign-in. hasSession proves the server
        // really opened that id, not just that some non-empty value was stored.
        String session = datos().getString("usr", "");
        assertTrue(server.hasSession(session));
        assertEquals("demo", datos().getString("usr_name", ""));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongPasswordShowsServerMessage() {
        LoginActivity activity = typeAndSend("demo", "mala");
        assertEquals("Usuario o contraseña incorrectos.", ((TextView) activity.findViewById(R.id.txtError)).getText().toString());
        // An empty usr after a refused login shows that no session was stored. isFinishing being
        // false shows the login screen stays open.
        assertEquals("", datos().getString("usr", ""));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void storedSessionGoesStraightToSplash() {
        // commit() writes synchronously, so the session is in place before the activity is built
        // and set up on the next line.
        datos().edit().putString("usr", "abc").commit();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void lostConnectionShowsConnectionError() throws Exception {
        // The server is stopped first, so the login request cannot connect. The finally block
        // restarts it even if typeAndSend throws.
        server.stop();
        LoginActivity activity;
        try {
            activity = typeAndSend("demo", "demo123");
        } finally {
            server.start(Integer.getInteger("backend.port"));
        }
        assertEquals(activity.getString(R.string.msg_error_conection), ((TextView) activity.findViewById(R.id.txtError)).getText().toString());
        assertEquals("", datos().getString("usr", ""));
        assertFalse(activity.isFinishing());
    }
}
