/*
 * Turns Firebase push messages into styled system notifications and forwards refreshed FCM tokens
 * to the server. onMessageReceived reads the "alarm_type" field to pick the climate or region
 * builder. Each builder composes a coloured SpannableStringBuilder from the message data and
 * appends the raw data map to the "alarms" string set in the "Datos" preferences under the Utils
 * mutex. The notification opens Main2Activity on the alarms view, and a local broadcast then tells
 * in-app receivers to refresh. onNewToken fetches the current instance ID token and posts it with
 * the session and device identifiers through UpdateFCMTokenTask.
 */
package com.nordenex.david.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.Pair;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.nordenex.david.agriexplorer.Main2Activity;
import com.nordenex.david.agriexplorer.R;
import com.nordenex.david.models.AlertNotification;
import com.nordenex.david.tasks.UpdateFCMTokenTask;
import com.nordenex.david.utilities.NotificationsBuilder;
import com.nordenex.david.utilities.PeticionPost;
import com.nordenex.david.utilities.Utils;

import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.json.JSONException;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Compared against the incoming "alarm_type"; WARNING_REGION is only recorded on the alert,
     * since any other type goes to the region branch.
     */
    public static final String CLIMATE = "climate";
    public static final String WARNING_REGION = "warning_region";
    private NotificationsBuilder notificationsBuilder;
    private Intent notificationIntent;
    /**
     * When non-null, sendBroadcasts uses the first element as an extra key and parses the second
     * as a long.
     */
    private Pair broadcastParam;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Assigned at the start of onMessageReceived; both builders read and write through it, so they
     * must run after that assignment.
     */
    private SharedPreferences sp;

    @Override
    public void onNewToken(String refreshToken) {
        super.onNewToken(refreshToken);
        // The token passed in is not used; the current token is fetched asynchronously and sent
        // once the lookup succeeds.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener( new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        String refreshedToken = instanceIdResult.getToken();
                        sendRegistrationToServer(refreshedToken);
                    }
                });
    }
    @Override
    public void onMessageReceived(RemoteMessage message) {
        sp = getSharedPreferences("Datos", MODE_PRIVATE);
        String title;
        SpannableStringBuilder body;
        notificationIntent = new Intent(getApplicationContext(), Main2Activity.class);
        // If Main2Activity is already in the task, the activities above it are finished instead of
        // stacking another copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Any alarm_type other than "climate" is treated as a region warning.
        if (message.getData().get("alarm_type").equals(CLIMATE)) {
            title = getString(R.string.notification_title);
            body = buildClimateAlarm(message);

        } else {
            title = getString(R.string.notification_region_title);
            body = buildRegionAlarm(message);
        }
        // The id is a number from 0 to 999 from a time-seeded Random, so successive alarms usually
        // appear as separate notifications rather than replacing one another.
        int id = new Random(System.currentTimeMillis()).nextInt(1000);

        // Notification channels are required from Android O. The channel is created only the first
        // time; its id must match the "agex_channel" passed to NotificationsBuilder below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence channelName = getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationManager mNotificationManager =  getSystemService(NotificationManager.class);
            String NOTIFICATION_CHANNEL_ID = "agex_channel";
            if(mNotificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, importance);

                channel.setDescription("alarm");
                mNotificationManager.createNotificationChannel(channel);
            }
        }
        notificationsBuilder = new NotificationsBuilder(this, "agex_channel");
        Log.d("body", body.toString());

        // Debug output that lists each char of the body separated by commas; CharSequence.chars is
        // only available from API 24, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StringBuilder codepoints = new StringBuilder();
            for (int codepoint : body.chars().toArray()) {
                codepoints.append((char) codepoint).append(",");
            }
            Log.d("body", codepoints.toString());
        }
        notificationsBuilder.newNotification(title, body, R.drawable.ic_agex_noti);
        // Puts the alarms navigation id into the "display_view" extra of the activity intent.
        notificationIntent.putExtra("display_view",R.id.nav_alarms);
        notificationsBuilder.addPendingIntent(notificationIntent);
        notificationsBuilder.showNotification(id);
        // Sent after the notification is shown, so receivers refresh once the alarm has been
        // stored.
        sendBroadcasts();
    }

    /**
     * Appends segments in a fixed order: bold mobile name, temperature with "°", humidity with
     * "%", delta-T with "dt", wind with "kmh", time, then optional farm and field names. For
     * example, air_temp_avg "24" becomes "24° ". The *_condition_color fields go through
     * Color.parseColor, which throws IllegalArgumentException on an unparsable colour.
     */
    private SpannableStringBuilder buildClimateAlarm(RemoteMessage message) {
        AlertNotification alert = new AlertNotification();
        SpannableStringBuilder body = new SpannableStringBuilder();

        SpannableString mobileName;
        SpannableString temperature;
        SpannableString humidity;
        SpannableString drop_evaporation;
        SpannableString wind_speed_max;
        SpannableString c_time;
        SpannableString farm_name;
        SpannableString field_name;

        // Each segment ends with a space so the parts don't run together; a missing key is
        // concatenated as the text "null".
        String st = message.getData().get("mobile_name") + " ";
        mobileName = new SpannableString(st);
        mobileName.setSpan(new ForegroundColorSpan(Color.BLACK), 0, st.length(), 0);
        mobileName.setSpan(new StyleSpan(Typeface.BOLD), 0, st.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        body.append(mobileName);
        alert.setMobile_name(message.getData().get("mobile_name"));alert.setMobile_id(message.getData().get("mobile_id"));

        st = message.getData().get("air_temp_avg") + "° ";
        temperature = new SpannableString(st);
        temperature.setSpan(new ForegroundColorSpan(Color.parseColor(message.getData().get("temperature_condition_color"))), 0, st.length(), 0);
        temperature.setSpan(new StyleSpan(Typeface.BOLD), 0, st.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        body.append(temperature);
        alert.setAir_temp_avg(message.getData().get("air_temp_avg"));alert.setTemperature_condition_color(message.getData().get("temperature_condition_color"));

        st = message.getData().get("relative_moisture_avg") + "% ";
        humidity = new SpannableString(st);
        humidity.setSpan(new ForegroundColorSpan(Color.BLACK), 0, st.length(), 0);

        body.append(humidity);
        alert.setRelative_moisture_avg(message.getData().get("relative_moisture_avg"));

        st = message.getData().get("drop_evaporation") + "dt ";
        drop_evaporation = new SpannableString(st);
        drop_evaporation.setSpan(new ForegroundColorSpan(Color.parseColor(message.getData().get("deltat_condition_color"))), 0, st.length(), 0);
        drop_evaporation.setSpan(new StyleSpan(Typeface.BOLD), 0, st.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        body.append(drop_evaporation);
        alert.setDrop_evaporation(message.getData().get("drop_evaporation"));alert.setDeltat_condition_color(message.getData().get("deltat_condition_color"));

        st = message.getData().get("wind_speed_max") + "kmh ";
        wind_speed_max = new SpannableString(st);
        wind_speed_max.setSpan(new ForegroundColorSpan(Color.parseColor(message.getData().get("wind_speed_condition_color"))), 0, st.length(), 0);
        wind_speed_max.setSpan(new StyleSpan(Typeface.BOLD), 0, st.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        body.append(wind_speed_max);
        alert.setWind_speed_max(message.getData().get("wind_speed_max"));alert.setWind_speed_condition_color(message.getData().get("wind_speed_condition_color"));

        st = message.getData().get("c_time") + " ";
        c_time = new SpannableString(st);
        c_time.setSpan(new ForegroundColorSpan(Color.BLACK), 0, st.length(), 0);

        body.append(c_time);

        alert.setC_time(message.getData().get("c_time"));

        // The farm and field names are appended only when present, so no "null" text appears. The
        // field name is the last segment and has no trailing space.
        st = message.getData().get("farm_name") == null ? null : message.getData().get("farm_name") + " ";
        if (st != null) {
            farm_name = new SpannableString(st);
            farm_name.setSpan(new ForegroundColorSpan(Color.BLACK), 0, st.length(), 0);

            body.append(farm_name);
        }

        alert.setFarm_name(message.getData().get("farm_name"));

        st = message.getData().get("field_name") == null ? null : "" + message.getData().get("field_name");
        if (st != null) {
            field_name = new SpannableString(st);
            field_name.setSpan(new ForegroundColorSpan(Color.BLACK), 0, st.length(), 0);

            body.append(field_name);
        }

        alert.setField_name(message.getData().get("field_name"));
        alert.setThermal_inversion(message.getData().get("thermal_inversion"));

        alert.setAlarm_type(CLIMATE);

        // Copies the stored set into a new HashSet before adding, because the set returned by
        // getStringSet must not be modified. The mutex serialises this read-add-write on "alarms".
        // Identical data maps give the same string, so they are stored once. apply() writes
        // asynchronously. defSet is empty, so the else branch adds nothing.
        Set<String> alerts = new HashSet<String>();
        Set<String> defSet = new HashSet<String>();
        try {
            Utils.getMutex().lock();
            String key = "alarms";
            if (sp.contains(key)) {
                alerts.addAll(sp.getStringSet(key, alerts));
            } else {
                alerts.addAll(defSet);
            }
            alerts.add(message.getData().toString());
            sp.edit().putStringSet(key, alerts).apply();
        } finally {
            Utils.getMutex().unlock();
        }

        return body;
    }

    /**
     * Builds a three-part body: the bold mobile name, the region name in bold in
     * warning_region_color, and the time, each followed by a space.
     */
    private SpannableStringBuilder buildRegionAlarm(RemoteMessage message) {
        AlertNotification alert = new AlertNotification();
        SpannableStringBuilder body = new SpannableStringBuilder();

        SpannableString mobileName;
        SpannableString alert_region;
        SpannableString c_time;

        String st = message.getData().get("mobile_name") + " ";
        mobileName = new SpannableString(st);
        mobileName.setSpan(new ForegroundColorSpan(Color.BLACK), 0, st.length(), 0);
        mobileName.setSpan(new StyleSpan(Typeface.BOLD), 0, st.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);



        body.append(mobileName);

        alert.setMobile_name(message.getData().get("mobile_name"));alert.setMobile_id(message.getData().get("mobile_id"));

        st = message.getData().get("warning_region_name") + " ";

        alert_region = new SpannableString(st);
        alert_region.setSpan(new ForegroundColorSpan(Color.parseColor(message.getData().get("warning_region_color"))), 0, st.length(), 0);
        alert_region.setSpan(new StyleSpan(Typeface.BOLD), 0, st.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        body.append(alert_region);
        alert.setWarning_region(message.getData().get("warning_region_name"));alert.setWarning_region_color(message.getData().get("warning_region_color"));

        st = message.getData().get("c_time") + " ";
        c_time = new SpannableString(st);
        c_time.setSpan(new ForegroundColorSpan(Color.BLACK), 0, st.length(), 0);

        body.append(c_time);

        alert.setC_time(message.getData().get("c_time"));

        alert.setAlarm_type(WARNING_REGION);

        // Stores the raw data map under "alarms" in the same locked read-copy-add-write sequence
        // as buildClimateAlarm.
        Set<String> alerts = new HashSet<String>();
        Set<String> defSet = new HashSet<String>();
        try {
            Utils.getMutex().lock();
            String key = "alarms";
            if (sp.contains(key)) {
                alerts.addAll(sp.getStringSet(key, alerts));
            } else {
                alerts.addAll(defSet);
            }
            alerts.add(message.getData().toString());
            sp.edit().putStringSet(key, alerts).apply();
        } finally {
            Utils.getMutex().unlock();
        }

        return body;
    }

    /**
     * LocalBroadcastManager delivers only to receivers registered in this process whose filter
     * matches the action and category set here.
     */
    private void sendBroadcasts() {
        Intent intentAct = new Intent();

        // Intent action to filter on.
        intentAct.setAction("com.nordenex.david.intent.action.PROCESS_RESPONSE");

        // Always include this to receive Intent broadcasts.
        intentAct.addCategory(Intent.CATEGORY_DEFAULT);
        intentAct.setClassName("com.nordenex.david.fragments",
                "MyRequestReceiverStations");
        // Long.parseLong throws NumberFormatException if the second element is not a whole number.
        if (broadcastParam != null) {
            intentAct.putExtra(broadcastParam.first.toString(), Long.parseLong(broadcastParam.second.toString()));
        }
        // Broadcasts the Intent action to receiver in this app.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Cleared before sending, so a parameter rides on at most one broadcast.
        broadcastParam = null;
        localBroadcastManager.sendBroadcast(intentAct);
    }

    /**
     * Posts fcm_token, session_id (the stored "usr" value, or an empty string if none) and the
     * device ANDROID_ID to URL_DOMAIN + UPDATE_FCM. If building the request fails, the exception
     * is only logged and the token is not sent.
     */
    private void sendRegistrationToServer(String token) {
        SharedPreferences sp =  this.getSharedPreferences("Datos",
                MODE_PRIVATE);
        PeticionPost peticionPost = null;
        String url = Utils.URL_DOMAIN + Utils.UPDATE_FCM;
        try {
            peticionPost = new PeticionPost(url);
            peticionPost.add("fcm_token", token);
            peticionPost.add("session_id", sp.getString("usr",""));
            peticionPost.add("device_id", Settings.Secure.getString(this.getContentResolver(),
                    Settings.Secure.ANDROID_ID));
            new UpdateFCMTokenTask(this).execute(peticionPost);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }


}
