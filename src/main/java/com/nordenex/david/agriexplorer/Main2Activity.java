/*
 * Hosts the app's main screen: a navigation drawer whose choices swap fragments into the content
 * frame, a measures submenu rebuilt from the local database, and a label showing when data was
 * last refreshed. Refreshes run through GetPlacemarksTask2, either from the toolbar refresh item
 * or on resume when stored data is fifteen minutes old, and the shared Utils.isUpdating flag keeps
 * a second one from starting. When a refresh ends, onTaskFinished rebuilds the menus and sends
 * local PROCESS_RESPONSE broadcasts. A background MainIntentService is scheduled every fifteen
 * minutes through AlarmManager. State is shared through static Utils fields (last_view,
 * placemark_type, aMeasure) and the "Datos" preferences, and logout resets them.
 */
package com.nordenex.david.agriexplorer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.nordenex.david.fragments.AlarmsFragment;
import com.nordenex.david.fragments.HelpFragment;
import com.nordenex.david.fragments.MapMainFragment;
import com.nordenex.david.fragments.MobilesFragment;
import com.nordenex.david.fragments.StationsFragment;
import com.nordenex.david.models.Measure;
import com.nordenex.david.services.MainIntentService;
import com.nordenex.david.tasks.GetPlacemarksTask2;
import com.nordenex.david.tasks.LoginTask;
import com.nordenex.david.utilities.PeticionPost;
import com.nordenex.david.utilities.PetitionBuilder;
import com.nordenex.david.utilities.Utils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;

/**
 * Receives drawer selections and the completion callback of the placemark refresh task.
 */
public class Main2Activity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, GetPlacemarksTask2.LoadingTaskFinishedListener{

    String[] options;
    DrawerLayout drawer;
    private NavigationView navView;
    /**
     * Created and registered in onResume and unregistered in onPause, so it only receives
     * broadcasts while the activity is in the foreground.
     */
    private MyRequestReceiver receiver;
    private IntentFilter filter;
    TextView lbl_updating_state;
    /**
     * The "Datos" preferences, read for last_update, usr_name, hasFCM and need_app_update and
     * written for the date filters; LogoutProcess reassigns it.
     */
    SharedPreferences sp;
    AlarmManager alarm;
    /**
     * Assigned in onResume; onTaskFinished sends through it, so it is set only once onResume has
     * run.
     */
    LocalBroadcastManager localBroadcastManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        options = getResources().getStringArray(R.array.options_menu);

        setContentView(R.layout.activity_main2);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo_agex);
        // The logo is resized to a fixed 500x125 with filtering off before it becomes the action
        // bar icon.
        bitmap = Bitmap.createScaledBitmap(bitmap, 500, 125, false);
        BitmapDrawable logo = new BitmapDrawable(getResources(), bitmap);
        getSupportActionBar().setIcon(logo);

        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navView = findViewById(R.id.nav_view);
        navView.setNavigationItemSelectedListener(this);

        // Loaded before add_item_menus, which builds the submenu from Utils.aMeasure.
        Utils.aMeasure = Utils.getDB(this).getAllMeasures();

        lbl_updating_state = (TextView)findViewById(R.id.lbl_updating_state);

        add_item_menus();

        sp = getSharedPreferences("Datos", Context.MODE_PRIVATE);
        // Without a stored last_update the label stays empty instead of showing a formatted date.
        if(sp.contains("last_update")){
            lbl_updating_state.setText(getString(R.string.lbl_last_update) + " " + Utils.getDateString(sp.getString("last_update","")));
        }
        else {
            lbl_updating_state.setText("");
        }

        // Hands the label to the service through a static field so background updates can write to
        // it; onDestroy clears it again.
        MainIntentService.msg_update = lbl_updating_state;

        initializeService();

        // Reopens whichever screen was last shown, since the static Utils.last_view outlives this
        // activity.
        displayView(Utils.last_view, 0);
    }

    private void initializeService(){
        Intent intent = new Intent(this, MainIntentService.class);

        // Request code 0 and this intent are rebuilt the same way in LogoutProcess, so the alarm
        // cancelled there matches this one.
        PendingIntent service = PendingIntent.getService(
                this,
                0,
                intent,
                0);

        // Repeats every 15 minutes, first run one minute from now
        alarm = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        // Cancelling first drops any earlier schedule for an equal PendingIntent, so each onCreate
        // leaves one repeating alarm; the 900000 ms interval equals the staleness limit in
        // checkLastUpdate.
        alarm.cancel(service);
        alarm.setRepeating(
                AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000, 1000L * 60 * 15,
                service);

    }

    /**
     * Keeps only the fixed status and pseudostatus entries, then adds one checkable item per
     * stored measure, using the measure id as the menu item id so displayView can recognise it.
     */
    private void add_item_menus(){
        SubMenu myMeasuresMenu = navView.getMenu().findItem(R.id.measure_item).getSubMenu();
        ArrayList<Integer> myList = new ArrayList<>();

        // Ids are collected first and removed afterwards, since removing inside this index loop
        // would shift later items and skip some.
        for(int i = 0; i < myMeasuresMenu.size(); i++){
            if(myMeasuresMenu.getItem(i).getItemId() != R.id.nav_status && myMeasuresMenu.getItem(i).getItemId() != R.id.nav_pseudostatus)
                myList.add(myMeasuresMenu.getItem(i).getItemId());
        }

        for(Integer i : myList)
            myMeasuresMenu.removeItem(i);

        for(Measure measure : Utils.aMeasure){
            // Measures with id 0 or below get no menu entry.
            if(measure.getId() > 0) {
                MenuItem item = myMeasuresMenu.add(R.id.measure_group, measure.getId(), 0, measure.getName());
                item.setCheckable(true);

                // placemark_type holds either a colour mode such as "color_status" or a measure id
                // stored by displayView; only a leading digit marks an id, so "7" checks the item
                // of measure 7 while "color_status" checks nothing.
                if(Character.isDigit(Utils.placemark_type.charAt(0))){
                    if(Integer.parseInt(Utils.placemark_type) == measure.getId()){
                        item.setChecked(true);
                    }
                }
            }
        }
    }

    /**
     * mnuItem is the refresh menu item when the refresh started from the toolbar and null when
     * checkLastUpdate started it.
     */
    @Override
    public void onTaskFinished(MenuItem mnuItem) {
        if(mnuItem != null) {
            mnuItem.setEnabled(true);
        }
        // The refresh may have changed the stored measures, so the submenu is rebuilt before the
        // fragments are told to reload.
        Utils.aMeasure = Utils.getDB(this).getAllMeasures();
        add_item_menus();

        lbl_updating_state.setText(getString(R.string.lbl_last_update) + " " + Utils.getDateString(sp.getString("last_update","")));

        // Four PROCESS_RESPONSE broadcasts follow, named for the map, mobiles and stations
        // fragment receivers and this activity's receiver.
        Intent mapIntent = new Intent();
        mapIntent.setAction(MyRequestReceiver.PROCESS_RESPONSE);
        mapIntent.addCategory(Intent.CATEGORY_DEFAULT);
        mapIntent.setClassName("com.nordenex.david.fragments", "MyRequestReceiverMap");
        localBroadcastManager.sendBroadcast(mapIntent);

        Intent m = new Intent();
        m.setAction(MyRequestReceiver.PROCESS_RESPONSE);
        m.addCategory(Intent.CATEGORY_DEFAULT);
        m.setClassName("com.nordenex.david.fragments", "MyRequestReceiverMobiles");
        localBroadcastManager.sendBroadcast(m);

        Intent s = new Intent();
        s.setAction(MyRequestReceiver.PROCESS_RESPONSE);
        s.addCategory(Intent.CATEGORY_DEFAULT);
        s.setClassName("com.nordenex.david.fragments", "MyRequestReceiverStations");
        localBroadcastManager.sendBroadcast(s);


        Intent i = new Intent();
        i.setAction(MyRequestReceiver.PROCESS_RESPONSE);
        i.setClassName("com.nordenex.david.agriexplorer", "MyRequestReceiver");
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Runs after each resume so the drawer header shows the stored user name and stale data
     * triggers a refresh.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        AppCompatTextView user_name = (AppCompatTextView)navView.getHeaderView(0).findViewById(R.id.lbl_user_name);
        user_name.setText(sp.getString("usr_name", ""));
        checkLastUpdate();
        checkFCMToken();
    }

    /**
     * Only while hasFCM is false: deletes the current Firebase instance id on a worker thread,
     * because deleteInstanceId blocks, and then requests a new one.
     */
    public void checkFCMToken() {
        if(!sp.getBoolean("hasFCM", false)){

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        FirebaseInstanceId.getInstance().deleteInstanceId();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    FirebaseInstanceId.getInstance().getInstanceId()
                            .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                                @Override
                                public void onComplete(Task<InstanceIdResult> task) {
                                    InstanceIdResult instanceIdResult = task.getResult();
                                }
                            });
                }
            }).start();
        }
    }

    /**
     * Starts a refresh when the stored last_update is fifteen minutes or more away from now and no
     * other refresh is running.
     */
    public void checkLastUpdate() {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            // A missing or malformed stored date throws ParseException, which the outer catch
            // swallows, so no refresh starts.
            Date d = sdf.parse(sp.getString("last_update",""));

            // Formatting and reparsing the current time drops milliseconds so both dates have
            // one-second precision; a gap of 899 s gives 899000 < 900000 and no refresh, while 900
            // s refreshes.
            Date now = sdf.parse(sdf.format(new Date()));
            // Refresh when the last update is at least 15 minutes old
            if (Math.abs(now.getTime() - d.getTime()) >= 900000L && !Utils.isUpdating) {
                try {
                    // Set before the task starts so a concurrent caller sees it; it is reset here
                    // only when building the request fails.
                    Utils.isUpdating = true;
                    String lang = Utils.getLanguage();
                    String version = Utils.getVersionApp(this);
                    PeticionPost[] p = PetitionBuilder.build(sp, version, lang);
                    // No menu item is passed, so onTaskFinished has nothing to re-enable.
                    GetPlacemarksTask2 getPlacemarksTask = new GetPlacemarksTask2(this, null, null, this, null, lbl_updating_state, null, null);
                    getPlacemarksTask.execute(p);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    Utils.isUpdating = false;
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utils.isUpdating = false;
                }
            }
        }
        catch (ParseException e){

        }
    }

    /**
     * Back never leaves the activity: it closes an open drawer or otherwise redisplays the last
     * view, and either way clears the stored date range filters.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        SharedPreferences.Editor editor = sp.edit();
        editor.putString("dateFrom", "");
        editor.apply();
        editor.putString("dateTo", "");
        editor.apply();

        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            displayView(Utils.last_view, 0);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(intent != null){
            // The display_view extra chooses which screen to show.
            displayView(intent.getExtras().getInt("display_view"), 0);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        displayView(item.getItemId(), item.getOrder());
        return true;
    }

    /**
     * Screen ids create a fragment and record it in Utils.last_view; colour modes and measure ids
     * only change Utils.placemark_type and re-enter this method with a map or mobiles view; logout
     * asks for confirmation first.
     */
    public void displayView(int viewId, int idxMenu) {
        Fragment fragment = null;
        Bundle args = new Bundle();
        switch (viewId) {
            case R.id.nav_climate:
                fragment = new StationsFragment();
                fragment.setArguments(args);
                Utils.last_view = R.id.nav_climate;
                break;
            case R.id.nav_list_mobiles:
                fragment = new MobilesFragment();
                fragment.setArguments(args);
                Utils.last_view = R.id.nav_list_mobiles;
                break;
            case R.id.nav_alarms:
                fragment = new AlarmsFragment();
                fragment.setArguments(args);
                Utils.last_view = R.id.nav_alarms;
                break;
            case R.id.nav_map:
                fragment = new MapMainFragment();
                fragment.setArguments(args);
                Utils.last_view = R.id.nav_map;
                break;
            // No fragment is set, so the current screen stays until the user confirms.
            case R.id.nav_logout:
                (new AlertDialog.Builder(this)).setTitle(R.string.title_alert_logout).setMessage(R.string.msg_alert_logout)
                        .setPositiveButton(R.string.btn_ok_alert_logout, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                LogoutProcess();
                            }
                        })
                        .setNegativeButton(R.string.btn_cancel_alert_logout, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
                break;
            // Colouring applies only to the map and mobiles list, so any other last view switches
            // to the list; from alarms, choosing status sets nav_list_mobiles and the nested call
            // shows MobilesFragment while this outer call commits nothing.
            case R.id.nav_status:
                Utils.placemark_type = "color_status";
                if(Utils.last_view != R.id.nav_map && Utils.last_view != R.id.nav_list_mobiles){
                    Utils.last_view = R.id.nav_list_mobiles;
                }
                displayView(Utils.last_view, idxMenu);
                navView.setCheckedItem(viewId);
                break;
            case R.id.nav_pseudostatus:
                Utils.placemark_type = "color_pseudostatus";
                if(Utils.last_view != R.id.nav_map && Utils.last_view != R.id.nav_list_mobiles){
                    Utils.last_view = R.id.nav_list_mobiles;
                }
                displayView(Utils.last_view, idxMenu);
                // The status item is in the same submenu, so it is unchecked explicitly before
                // pseudostatus is marked.
                navView.getMenu().findItem(R.id.nav_status).setChecked(false);
                navView.setCheckedItem(viewId);
                break;
            case R.id.nav_help:
                fragment = new HelpFragment();
                fragment.setArguments(args);
                Utils.last_view = R.id.nav_help;
                break;

            default:
                // Any other id is a measure item from the submenu
                Utils.placemark_type = String.valueOf(viewId);
                if(Utils.last_view != R.id.nav_map && Utils.last_view != R.id.nav_list_mobiles){
                    Utils.last_view = R.id.nav_list_mobiles;
                }
                displayView(Utils.last_view, idxMenu);
                navView.getMenu().findItem(R.id.nav_status).setChecked(false);
                navView.setCheckedItem(viewId);
        }

        // Only screen cases arrive here with a fragment; the colour and measure cases committed
        // theirs inside the nested call.
        if (fragment != null){
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, fragment);
            ft.commit();
        }
        if(drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * Removes user, map type and FCM flag from preferences, posts a logout request with the device
     * ANDROID_ID, resets static Utils state and database tables, stops and unschedules the update
     * service, and opens LoginActivity.
     */
    private void LogoutProcess(){
        SharedPreferences.Editor editor;

        sp = getSharedPreferences("Datos", Context.MODE_PRIVATE);
        editor = sp.edit();
        editor.remove("usr");
        editor.apply();

        editor.remove("map_type");
        editor.apply();

        editor.remove("hasFCM");
        editor.apply();

        try {
            // A failed request build is only logged and the local logout still goes ahead.
            PeticionPost p = new PeticionPost(Utils.URL_DOMAIN + Utils.LOGOUT_CONTROLLER);
            p.add("device_id", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
            LoginTask lt = new LoginTask(this, false);
            lt.execute(p);

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // finish only schedules destruction, so the cleanup below still runs in this call.
        finish();

        Utils.getDB(this).clearTableMeasures();
        // Resets defaults so the next session starts on the map with status colouring and can show
        // the ALERT dialog again.
        Utils.placemark_type = "color_status";
        Utils.last_view = R.id.nav_map;
        Utils.isLogout = true;
        Utils.alertShown = false;

        Utils.getDB(this).clearTableMeasures();
        Utils.getDB(this).clearTables();

        stopService(new Intent(this, MainIntentService.class));
        // The repeating update is cancelled too; the next session's onCreate schedules it again.
        alarm.cancel(PendingIntent.getService(this, 0, new Intent(this, MainIntentService.class), 0));

        startActivity(new Intent(this, LoginActivity.class));
    }

    /**
     * Refreshes the measures submenu and update label on each PROCESS_RESPONSE broadcast and shows
     * any dialogs the broadcast or preferences ask for; as an inner class it uses the activity's
     * fields and dialogs.
     */
    public class MyRequestReceiver extends BroadcastReceiver {
        public static final String PROCESS_RESPONSE = "com.nordenex.david.intent.action.PROCESS_RESPONSE";

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("Main Receiver", "Hola Main Receiver");
            Utils.aMeasure = Utils.getDB(Main2Activity.this).getAllMeasures();
            add_item_menus();

            SharedPreferences sp = getSharedPreferences("Datos", Context.MODE_PRIVATE);
            // While a refresh runs the label is left alone, since the running task was given the
            // same label.
            if(!Utils.isUpdating)
                lbl_updating_state.setText(getString(R.string.lbl_last_update) + " " + Utils.getDateString(sp.getString("last_update","")));

            // alertShown limits the ALERT dialog to once until logout resets the flag, whereas a
            // BLOCK dialog appears on every broadcast that carries one.
            if(intent.getStringExtra("ALERT") != null && !Utils.alertShown){
                showPaycheckAlertDialog(intent.getStringExtra("ALERT"));
                Utils.alertShown = true;
            }

            if(intent.getStringExtra("BLOCK") != null){
                showPaycheckBlockDialog(intent.getStringExtra("BLOCK"));
            }

            // Shown again on each broadcast until the user presses continue, which clears the
            // flag.
            if(sp.getBoolean("need_app_update", false)){
                showUpdateDialog();
            }
        }

    }

    private void showUpdateDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_alert_warning);
        builder.setMessage(R.string.update_app);

        builder.setPositiveButton(R.string.continue_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Utils.openAppRating(Main2Activity.this);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("need_app_update", false);
                editor.apply();
            }
        });


        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Not cancelable and with a single button, so the only way out is logging out.
     */
    private void showPaycheckBlockDialog(String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_alert_warning);
        builder.setMessage(message);

        builder.setPositiveButton(R.string.back_login_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                LogoutProcess();
            }
        }).setCancelable(false);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showPaycheckAlertDialog(String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_alert_warning);
        builder.setMessage(message);

        builder.setPositiveButton(R.string.continue_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setCancelable(false);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloaded on every resume so the submenu reflects measures changed while paused.
        Utils.aMeasure = Utils.getDB(this).getAllMeasures();

        // A flagged database update hands over to SplashScreenActivity; the flag is cleared first
        // so this happens once.
        if(Utils.isUpdatingDb){
            Utils.isUpdatingDb = false;
            finish();
            startActivity(new Intent(this, SplashScreenActivity.class));
        }
        add_item_menus();
        // Registered here and unregistered in onPause, so each resume pairs with one registration.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        filter = new IntentFilter(Main2Activity.MyRequestReceiver.PROCESS_RESPONSE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new Main2Activity.MyRequestReceiver();
        localBroadcastManager.registerReceiver(receiver, filter);

        // A broadcast to this activity's own receiver refreshes the label and dialogs right after
        // resuming.
        Intent i = new Intent();
        i.setAction(MyRequestReceiver.PROCESS_RESPONSE);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.setClassName("com.nordenex.david.agriexplorer", "MyRequestReceiver");
        localBroadcastManager.sendBroadcast(i);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SharedPreferences sp = getSharedPreferences("Datos", Context.MODE_PRIVATE);

        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch (item.getItemId()){
            // The item is disabled and handed to the task, which passes it back to onTaskFinished
            // to be re-enabled; while isUpdating is set the click does nothing but is still
            // consumed.
            case R.id.mnuRefresh:
                if(!Utils.isUpdating)
                {
                    try
                    {
                        Utils.isUpdating = true;
                        item.setEnabled(false);
                        String lang = Utils.getLanguage();
                        String version = Utils.getVersionApp(this);
                        PeticionPost[] p = PetitionBuilder.build(sp, version, lang);
                        GetPlacemarksTask2 getPlacemarksTask = new GetPlacemarksTask2(this, null, null, this, null, lbl_updating_state, null, item);
                        getPlacemarksTask.execute(p);
                    }
                    catch (MalformedURLException e)
                    {
                        e.printStackTrace();
                        Utils.isUpdating = false;
                        item.setEnabled(true);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        Utils.isUpdating = false;
                        item.setEnabled(true);
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // receiver stays null only if onResume never ran.
        if(receiver != null)
            localBroadcastManager.unregisterReceiver(receiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The service's static label must not keep this destroyed activity reachable.
        if(MainIntentService.msg_update == lbl_updating_state)
            MainIntentService.msg_update = null;
    }
}
