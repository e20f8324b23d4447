/*
 * Shows stored alert notifications in a list, or an empty label when there are none. Each onResume
 * may prompt for an app update, asks the host Main2Activity to run its update and FCM token
 * checks, registers one receiver both with the activity and with LocalBroadcastManager for the
 * PROCESS_RESPONSE action, and loads notifications. Loading first moves pending alarms from the
 * "alarms" preference set into the database under Utils' shared lock, then reads every
 * notification back and fills the list. The receiver reloads on each broadcast, and onPause
 * removes both registrations.
 */
package com.nordenex.david.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nordenex.david.adapters.AlarmsListAdapter;
import com.nordenex.david.agriexplorer.Main2Activity;
import com.nordenex.david.agriexplorer.R;
import com.nordenex.david.database.DataBase;
import com.nordenex.david.models.AlertNotification;
import com.nordenex.david.utilities.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AlarmsFragment extends Fragment  {

    private ListView alarms_list;
    private TextView empty;
    /**
     * Matches the PROCESS_RESPONSE action and also accepts intents that carry the default
     * category.
     */
    private IntentFilter filter;
    /**
     * One instance, registered twice in onResume, once with the activity and once locally.
     */
    private MyRequestReceiver receiver;
    private LocalBroadcastManager localBroadcastManager;

    public AlarmsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.mobiles_fragment, container, false);

        empty = rootView.findViewById(R.id.empty_data);
        filter = new IntentFilter(MyRequestReceiver.PROCESS_RESPONSE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Built here, after the fragment is attached, because the constructor captures
        // getActivity().
        receiver = new MyRequestReceiver();

        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        final SharedPreferences sp = getActivity().getSharedPreferences("Datos", Context.MODE_PRIVATE);
        // Every registration here needs the matching unregister in onPause.
        getActivity().registerReceiver(receiver, filter);

        // Shows the prompt only while the flag is true. Closing it without pressing continue
        // leaves the flag set, so the prompt returns on the next resume.
        if( sp.contains("need_app_update") && sp.getBoolean("need_app_update", false) ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.title_alert_warning);
            builder.setMessage(R.string.update_app);

            builder.setPositiveButton(R.string.continue_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Opens the app's store page, then clears the flag so the prompt is not shown
                    // again.
                    Utils.openAppRating(getActivity());

                    SharedPreferences.Editor ed = sp.edit();
                    ed.putBoolean("need_app_update", false);

                    ed.apply();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }

        ((Main2Activity)getActivity()).checkLastUpdate();
        ((Main2Activity)getActivity()).checkFCMToken();

        // The list is looked up in the activity's view tree, not in the fragment's root view.
        alarms_list = getActivity().findViewById(R.id.list_mobiles);

        localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        // The local registration lets in-process broadcasts reload the list as well as system-wide
        // ones.
        localBroadcastManager.registerReceiver(receiver, filter);

        loadNotifications();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(receiver);
        // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. Both calls therefore rely on onResume having run first.
        localBroadcastManager.unregisterReceiver(receiver);
    }

    /**
     * A non-static inner class, so it can update the fragment's list field and call
     * loadNotifications.
     */
    public class MyRequestReceiver extends BroadcastReceiver {
        public static final String PROCESS_RESPONSE  =
                "com.nordenex.david.intent.action.PROCESS_RESPONSE";
        DataBase dataBase;
        Activity activity;

        //constructor
        public MyRequestReceiver() {
            this.activity = getActivity();
            this.dataBase = Utils.getDB( this.activity );
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // Looks the list up again on each broadcast and reloads only while that view is
            // present in the activity.
            alarms_list = activity.findViewById(R.id.list_mobiles);
            if(alarms_list != null) {
                loadNotifications();
            }
        }
    }


    /**
     * Imports pending alarms from preferences into the database, then shows everything the
     * database holds.
     */
    public void loadNotifications() {

        SharedPreferences sp = getActivity().getSharedPreferences("Datos", Context.MODE_PRIVATE);
        // An empty default means a missing "alarms" key skips the import.
        Set<String> alarms_set = new HashSet<>();
        try {
            // The shared lock is held across the read, the saving and the removal of "alarms".
            // Other code taking this lock sees the set either before or after the whole import.
            Utils.getMutex().lock();
            if ( sp.contains("alarms") ) {
                alarms_set = sp.getStringSet("alarms", new HashSet<String>());
            }

            if ( alarms_set.size() > 0 ) {
                DataBase db = Utils.getDB(getContext());

                for (String alarm : alarms_set) {
                    // Each entry has the form "{key=value, key=value}". The first and last
                    // characters are dropped, then the text is split on commas and "=". Example:
                    // "{mobile_id=7, alarm_type=climate}" gives mobile_id→"7" and
                    // alarm_type→"climate". A piece without "=" throws
                    // ArrayIndexOutOfBoundsException, which releases the lock in finally and
                    // leaves the method.
                    String[] keyvalues = alarm.substring(1, alarm.length() - 1).split(",");
                    Map<String, String> values = new HashMap<>();
                    for (String keyval : keyvalues) {
                        String[] pair = keyval.split("=");
                        values.put(pair[0].trim(), pair[1].trim());
                    }

                    AlertNotification notification = new AlertNotification();
                    notification.setMobile_id(values.get("mobile_id"));
                    notification.setMobile_name(values.get("mobile_name"));
                    notification.setC_time(values.get("c_time"));

                    // A missing alarm_type throws NullPointerException. Any value other than
                    // "climate" is stored as a warning-region alarm.
                    if (values.get("alarm_type").equals("climate")) {
                        notification.setAir_temp_avg(values.get("air_temp_avg"));
                        notification.setClimate_condition(values.get("climate_condition"));
                        notification.setClimate_color(values.get("climate_color"));
                        notification.setRelative_moisture_avg(values.get("relative_moisture_avg"));
                        notification.setWind_speed_max(values.get("wind_speed_max"));
                        notification.setDrop_evaporation(values.get("drop_evaporation"));
                        notification.setDrop_size(values.get("drop_size"));
                        notification.setThermal_inversion(values.get("thermal_inversion"));
                        notification.setField_name(values.get("field_name"));
                        notification.setFarm_name(values.get("farm_name"));
                        notification.setTemperature_condition_color(values.get("temperature_condition_color"));
                        notification.setDeltat_condition_color(values.get("deltat_condition_color"));
                        notification.setWind_speed_condition_color(values.get("wind_speed_condition_color"));
                        notification.setAlarm_type("climate");
                    } else {
                        notification.setAlarm_type("warning_region");
                        notification.setWarning_region(values.get("warning_region_name"));
                        notification.setWarning_region_color(values.get("warning_region_color"));
                    }

                    db.saveNotification(notification);
                }

                // Removed only after every entry is saved. If an exception occurs midway, the key
                // stays and the next load processes the whole set again.
                sp.edit().remove("alarms").apply();
            }
        } finally {
            Utils.getMutex().unlock();
        }

        // Read after the lock is released, so it includes notifications saved earlier as well as
        // those just imported.
        ArrayList<AlertNotification> notifications = AlertNotification.all(getContext());
        if ( notifications.size() > 0 ) {
            alarms_list.setVisibility(View.VISIBLE);
            // A new adapter is built on every load rather than updating the old one.
            alarms_list.setAdapter(new AlarmsListAdapter(getActivity(), notifications));
            ((AlarmsListAdapter)(alarms_list.getAdapter())).notifyDataSetChanged();
            empty.setVisibility(View.INVISIBLE);
        } else {
            empty.setVisibility(View.VISIBLE);
            alarms_list.setVisibility(View.INVISIBLE);
        }
    }

}
