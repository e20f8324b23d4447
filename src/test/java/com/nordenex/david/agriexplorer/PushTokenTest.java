package com.nordenex.david.agriexplorer;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.nordenex.david.services.MyFirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The push token reaches the server. */
public class PushTokenTest extends AppTest {

    @Test
    public void newTokenIsStoredForTheSessionsDevice() throws Exception {
        signInAndLoad();
        // Without hasFCM the main screen renews the instance id; Firebase then hands the service a new token.
        Robolectric.buildActivity(Main2Activity.class).setup();
        idle();
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("from-firebase");
        idle();
        // The service sends the token it looks up from FirebaseInstanceId with the session.
        String stored = server.fcmToken("test-device");
        assertTrue(String.valueOf(stored), stored.startsWith("fcm-"));
        assertTrue(datos().getBoolean("hasFCM", false));
    }
}
