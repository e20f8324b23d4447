package com.nordenex.david.agriexplorer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;
import com.nordenex.david.database.DataBase;
import com.nordenex.david.fragments.MapMainFragment;
import com.nordenex.david.fragments.MobileInfoRouteFragment;
import com.nordenex.david.utilities.PeticionPost;
import com.nordenex.david.utilities.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Base of the app's tests: the stand-in backend on the backend.port setting (the app reaches it
 * through agex.url_domain), the app's static state reset before each test, and AsyncTasks run in
 * order on the test's thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static TestBackend server;

    @BeforeClass
    public static void startBackend() throws Exception {
        server = new TestBackend();
        server.start(Integer.getInteger("backend.port"));
    }

    @AfterClass
    public static void stopBackend() {
        server.stop();
    }

    @Before
    public void resetApp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server.paycheckStatus = "OK";
        // Robolectric keeps static fields from test to test; each test starts as a new process.
        setStatic(Utils.class, "db", null);
        setStatic(DataBase.class, "_this", null);
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        MapMainFragment.cameraPosition = null;
        Utils.last_view = R.id.nav_map;
        Utils.placemark_type = "color_status";
        Utils.alertShown = false;
        Utils.isLogout = false;
        Utils.isUpdating = false;
        Utils.dateChanged = false;
        Utils.isUpdatingDb = false;
        Utils.notifications = new ArrayList<>();
        Utils.aMobiles = null;
        Utils.aFarms = null;
        Utils.aStations = null;
        Utils.aPlacemarks = null;
        Utils.mPlacemarks = null;
        Utils.mIcons = null;
        Utils.farm_to_center = null;
        Utils.mobile_to_center = null;
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static SharedPreferences datos() {
        return context().getSharedPreferences("Datos", Context.MODE_PRIVATE);
    }

    /** Signs in at the backend with the request LoginActivity sends and keeps the session. */
    protected static String signIn(String user, String password) throws Exception {
        PeticionPost p = new PeticionPost(Utils.URL_DOMAIN + Utils.LOGIN_CONTROLLER);
        p.add("user", user);
        p.add("password", password);
        p.add("device_id", "test-device");
        String session = new JSONObject(p.getRespueta()).getString("session_id");
        datos().edit().putString("usr", session).putString("usr_name", user).commit();
        return session;
    }

    /** Signs in as demo and runs the first load as the splash screen does. */
    protected static void signInAndLoad() throws Exception {
        signIn("demo", "demo123");
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        idle();
    }

    /** Signs in, loads, and opens the detail of "Tractor JD 6120" from its row in the list. */
    protected static MobileInfoRouteFragment openTractorDetail() throws Exception {
        signInAndLoad();
        Main2Activity main = Robolectric.buildActivity(Main2Activity.class).setup().get();
        idle();
        drawer(main, R.id.nav_list_mobiles);
        ListView list = main.findViewById(R.id.list_mobiles);
        list.performItemClick(list.getChildAt(3), 3, 3);
        idle();
        return (MobileInfoRouteFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Picks an item of Main2Activity's drawer, as a tap on it does. */
    protected static void drawer(Main2Activity main, int itemId) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(itemId));
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
