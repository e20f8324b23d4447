/*
 * Refreshes the app's local data in the background. It reads the responses of six already issued
 * PeticionPost requests: a status check first, then placemarks, mobiles with their measures,
 * weather stations, farms and icons, written into the DataBase from Utils.getDB and into shared
 * Utils lists. checkAppUpDate turns a "status" field into one of four private exceptions, and
 * doInBackground maps each of them to a (status, message) Pair. When Utils.isLogout is set, the
 * station, general and measure tables are cleared and LOGOUT is returned instead. onPostExecute
 * stops the "updating" label, stores the update time or an app-update flag in the "Datos"
 * preferences, and sends four local broadcasts that carry any BLOCK or ALERT message.
 */
package com.nordenex.david.tasks;

import android.app.Fragment;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.util.Pair;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.SupportMapFragment;
import com.nordenex.david.agriexplorer.Main2Activity;
import com.nordenex.david.agriexplorer.R;
import com.nordenex.david.database.DataBase;
import com.nordenex.david.models.Farm;
import com.nordenex.david.models.Icon;
import com.nordenex.david.models.Mobile;
import com.nordenex.david.models.Placemark;
import com.nordenex.david.models.Station;
import com.nordenex.david.utilities.PeticionPost;
import com.nordenex.david.utilities.Utils;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The result Pair's first element is one of the status constants below, or LOGOUT. Its second
 * element is the message shown or forwarded for that status, and is empty for OK and LOGOUT.
 */
public class ProgressNotification extends AsyncTask<PeticionPost, Integer, Pair<String, String>> {

    private Context context;
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mNotifyBuilder;
    private Fragment fragment;
    private int numMessages = 0;
    private JSONArray jaPlacemarks;
    private JSONArray jaMobiles;
    private JSONArray jaStations;
    /**
     * Scratch holder for the JSON object being parsed; processPaycheck and each parser overwrite
     * it in turn.
     */
    private JSONObject data;
    private JSONArray jaFarms;
    /**
     * Set while placemarks are being parsed; onProgressUpdate reads this and isMobiles to choose
     * the notification text.
     */
    private boolean isPlacemarks;
    private boolean isMobiles;
    private TextView msg_update;
    /**
     * These status strings are compared with the server's "status" field, used as the first
     * element of the result Pair, and used as intent extra keys in onPostExecute.
     */
    private static final String OK = "OK";
    private static final String ERROR = "ERROR";
    private static final String WARNING = "WARNING";
    private static final String ALERT = "ALERT";
    private static final String BLOCK = "BLOCK";
    private static final String LOGOUT = "LOGOUT";
    private JSONArray jaIcons;
    /**
     * When this is non-null, processPlacemarksData resets Utils.mIcons to null.
     */
    private SupportMapFragment mapFragment;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * msg_update may be null; onPreExecute and onPostExecute check it before touching the label.
     */
    public ProgressNotification(Context context, TextView msg_update) {
        this.context = context;
        this.msg_update = msg_update;
    }

    /**
     * Parses the responses in this order: index 0 (status), 2 (placemarks), 1 (mobiles), then 3, 4
     * and 5 (stations, farms, icons), which are skipped when their text is empty. Each failure
     * type becomes its own status Pair, and Utils.isLogout overrides every outcome with LOGOUT
     * after the local tables are cleared.
     */
    @Override
    protected Pair<String, String> doInBackground(PeticionPost... params) {

        Pair<String,String> result = null;
        Pair<String, String> paycheckResult = null;
        // Slot i holds the response text of params[i]; params[0] through params[5] are read
        // whenever any parameter is passed.
        String[] response = new String[6];

        try {

            // With no parameters nothing is parsed, and control falls through to the final logout
            // and ALERT checks, which yields OK unless logging out.
            if (params.length > 0) {

                response[0] = params[0].getRespueta();
                response[1] = params[1].getRespueta();
                response[2] = params[2].getRespueta();
                response[3] = params[3].getRespueta();
                response[4] = params[4].getRespueta();
                response[5] = params[5].getRespueta();

                DataBase database = Utils.getDB(context);
                ArrayList<String> need_icons_for_update = new ArrayList<>();

                // processPaycheck returns ALERT and BLOCK as Pairs instead of throwing them. BLOCK
                // is rethrown here so it stops all parsing and reaches the BlockException handler,
                // while ALERT is kept and reported only after every section succeeds.
                paycheckResult = processPaycheck(response[0]);

                if (paycheckResult.first.equals(BLOCK))
                    throw new BlockException(paycheckResult.second);

                // Placemarks are parsed before mobiles. The parser sets isPlacemarks, and clearing
                // it right after makes progress text move on to the next section.
                processPlacemarksData(response[2], database,need_icons_for_update);

                isPlacemarks = false;

                processMobilesMeasuresData(response[1], database, need_icons_for_update);

                isMobiles = false;

                // Stations, farms and icons are optional: an empty response text skips that
                // section entirely.
                if (!response[3].equals(""))
                    processClimateStationsData(response[3], database);

                if (!response[4].equals("")) {

                    processFramsData(response[4],database);

                    // Drops the references to the parsed arrays once the farm data is stored.
                    jaMobiles = null;
                    jaPlacemarks = null;
                    jaStations = null;
                    jaFarms = null;

                    // A logout raised while farms were being stored returns here, before any icons
                    // are parsed.
                    if (Utils.isLogout) {

                        database = Utils.getDB(context);
                        database.clearTableStations();
                        database.clearTables();
                        database.clearTableMeasures();

                        return new Pair(LOGOUT,"");
                    }

                }

                if (!response[5].equals("")){

                    processIconsData(response[5], database);

                    jaMobiles = null;
                    jaPlacemarks = null;
                    jaStations = null;
                    jaFarms = null;

                    if (Utils.isLogout) {

                        database = Utils.getDB(context);
                        database.clearTableStations();
                        database.clearTables();
                        database.clearTableMeasures();

                        return new Pair(LOGOUT,"");
                    }
                }
            }
        }
        catch (IOException | CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException | JSONException e) {

            // Network, certificate, keystore, TLS and JSON failures all collapse into one generic
            // lost-connection ERROR. For example, a status response that is not valid JSON throws
            // JSONException out of processPaycheck and lands here.
            result = new Pair<>(ERROR, context.getString(R.string.msg_lost_conection));
            if (Utils.isLogout) {

                DataBase database = Utils.getDB(context);
                database.clearTableStations();
                database.clearTables();
                database.clearTableMeasures();

                return new Pair(LOGOUT,"");
            }
            return result;
        }
        catch (WarningException e) {

            // Each status handler follows the same pattern: build the status Pair from the
            // exception message, unless a logout is pending, which clears the tables and returns
            // LOGOUT instead.
            result = new Pair<>(WARNING, e.getMessage());
            if (Utils.isLogout) {

                DataBase database = Utils.getDB(context);
                database.clearTableStations();
                database.clearTables();
                database.clearTableMeasures();

                return new Pair(LOGOUT,"");
            }
            return result;
        }
        catch (ErrorException e) {
            result = new Pair<>(ERROR, e.getMessage());
            if (Utils.isLogout) {

                DataBase database = Utils.getDB(context);
                database.clearTableStations();
                database.clearTables();
                database.clearTableMeasures();

                return new Pair(LOGOUT,"");
            }
            return result;
        }
        catch (AlertException e) {
            result = new Pair<>(ALERT, e.getMessage());
            if (Utils.isLogout) {

                DataBase database = Utils.getDB(context);
                database.clearTableStations();
                database.clearTables();
                database.clearTableMeasures();

                return new Pair(LOGOUT,"");
            }
            return result;
        }
        catch (BlockException e) {
            result = new Pair<>(BLOCK, e.getMessage());
            if (Utils.isLogout) {

                DataBase database = Utils.getDB(context);
                database.clearTableStations();
                database.clearTables();
                database.clearTableMeasures();

                return new Pair(LOGOUT,"");
            }
            return result;
        }
        catch (Throwable e) {

            // Any other failure propagates out of the task unless a logout is pending.
            if (!Utils.isLogout)
                throw e;

            DataBase database = Utils.getDB(context);
            database.clearTableStations();
            database.clearTables();
            database.clearTableMeasures();

            return new Pair(LOGOUT,"");
        }

        // A logout set during parsing is still honoured when every section succeeded.
        if (Utils.isLogout) {

            DataBase database = Utils.getDB(context);
            database.clearTableStations();
            database.clearTables();
            database.clearTableMeasures();

            return new Pair(LOGOUT,"");
        }

        // A stored ALERT only reaches the caller when parsing finished without any other status.
        if (paycheckResult != null && paycheckResult.first.equals(ALERT))
            return new Pair(ALERT, paycheckResult.second);

        return new Pair(OK, "");
    }

    /**
     * Unlike the other parsers, this one makes no status check on its response. Every icon row is
     * read fully before it is saved, so a missing key or a wrong type aborts with an
     * ErrorException prefixed by the icons error text. Icons already saved stay saved.
     */
    private void processIconsData(String strIcons, DataBase database) throws ErrorException, WarningException, AlertException, BlockException {

        try {

            jaIcons = new JSONArray(strIcons);

            for (int i = 0; i < jaIcons.length(); i++) {

                JSONObject icon_object = jaIcons.getJSONObject(i);

                Icon cur_icon = new Icon();
                cur_icon.setId(icon_object.getInt("id"));
                cur_icon.setName(icon_object.getString("name"));
                cur_icon.setPath(icon_object.getString("path"));
                // JSON doubles are narrowed to float for the icon size.
                cur_icon.setWidth((float)icon_object.getDouble("width"));
                cur_icon.setHeight((float)icon_object.getDouble("height"));
                cur_icon.setAnchorType(icon_object.getString("anchor_type"));

                if (!Utils.isLogout)
                    database.saveIcon(cur_icon);
            }

        }  catch (JSONException e) {

            throw new ErrorException(context.getString(R.string.error_icons_data) + ": " + e.getMessage());
        }
    }

    /**
     * Parses the status response into data. A malformed text throws JSONException to the caller
     * unwrapped. WARNING and ERROR escape as exceptions, while ALERT and BLOCK come back as Pairs
     * whose message is read again from data under "alert_message" or "block_message".
     */
    private Pair<String, String> processPaycheck(String paycheck) throws WarningException, ErrorException, JSONException {

        data = new JSONObject(paycheck);

        try {

            checkAppUpDate(data);
        }
        catch (AlertException e) {
            return new Pair<>(ALERT, data.getString("alert_message"));
        }
        catch (BlockException e) {
            return new Pair<>(BLOCK, data.getString("block_message"));
        }

        return new Pair<>(OK, "");
    }

    /**
     * Any status other than the four listed, OK for instance, returns normally. A missing "status"
     * key throws JSONException, which the callers wrap as an ErrorException. A WARNING message is
     * prefixed with the update-app text.
     */
    private void checkAppUpDate(JSONObject data) throws WarningException, ErrorException, JSONException, AlertException, BlockException {
        
        switch (data.getString("status")) {

            case WARNING:
                throw new WarningException(context.getString(R.string.update_app) + ": "  + data.getString("message")) ;
            case ERROR:
                throw new ErrorException(data.getString("message"));
            case ALERT:
                throw new AlertException(data.getString("alert_message"));
            case BLOCK:
                throw new BlockException(data.getString("block_message"));
        }
    }

    /**
     * Validates the status and then stores each usable row of "result" as a Placemark, collecting
     * two icon names per stored row into need_icons_for_update. Rows already saved stay saved if a
     * later row fails.
     */
    private void processPlacemarksData(String strPlacemarks, DataBase database, ArrayList<String> need_icons_for_update) throws ErrorException, WarningException, AlertException, BlockException {

        try {

            data = new JSONObject(strPlacemarks);

            checkAppUpDate(data);

            jaPlacemarks = data.getJSONArray("result");

            isPlacemarks = true;

            if (Utils.aPlacemarks == null)
                Utils.aPlacemarks = new ArrayList<>();

            if (mapFragment != null)
                Utils.mIcons = null;

            for (int i = 0; i < jaPlacemarks.length(); i++) {

                JSONObject row = jaPlacemarks.getJSONObject(i);
                Placemark cur_placemark = new Placemark();

                // In org.json a JSON null is JSONObject.NULL, whose equals(null) is true. A row
                // with a null lat, or a null lon, is therefore skipped without being saved.
                if (row.get("lat").equals(null))
                    continue;

                cur_placemark.setLat(row.getDouble("lat"));

                if (row.get("lon").equals(null))
                    continue;

                cur_placemark.setLon(row.getDouble("lon"));

                cur_placemark.setMobile_id(row.getString("mobile_id"));
                // The first character of the title is dropped, so "#Tractor" becomes "Tractor".
                cur_placemark.setTitle(row.getString("title").substring(1));
                cur_placemark.setHtml(Utils.Convert(row.getString("html")));
                // A missing or null heading defaults to 0.
                cur_placemark.setHeading((row.has("heading") && !row.isNull("heading") ? row.getDouble("heading") : 0));
                cur_placemark.setColor_pseudostatus(row.getString("color_pseudostatus"));
                cur_placemark.setColor_status(row.getString("color_status"));
                cur_placemark.setIcon_id(row.getInt("icon_id"));

                if (!Utils.isLogout)
                    database.savePlacemarck(cur_placemark);

                // Icon names are appended for every stored row, so the list can hold duplicates.
                need_icons_for_update.add(cur_placemark.getIcon_status_name());
                need_icons_for_update.add(cur_placemark.getIcon_pseudostatus_name());
            }

        } catch (JSONException e) {

            String[] split = null;

            // When the response text names GoogleMapAPI:createMarkerIcon, the message reports the
            // last two colon-separated pieces. For "x:GoogleMapAPI:createMarkerIcon:foo:bar" that
            // gives "foo:bar".
            if (strPlacemarks.contains("GoogleMapAPI:createMarkerIcon")) {

                split = strPlacemarks.split(":");

                throw new ErrorException(context.getString(R.string.error_placemarks_data) + ": " + "No se pudo encontrar el icono: " + split[split.length - 2] + ":" + split[split.length - 1]);
            }

            throw new ErrorException(context.getString(R.string.error_placemarks_data) + ": " + e.getMessage());
        }
    }

    /**
     * Validates the status, saves each mobile from "result" along with its measures, collects icon
     * names, and finally passes the quoted list of every mobile id seen to removeInvalidMobiles. A
     * JSON failure partway through stops before that call.
     */
    private void processMobilesMeasuresData(String mobile_measure, DataBase database, ArrayList<String> need_icons_for_update) throws ErrorException, WarningException, AlertException, BlockException {

        try {

            data = new JSONObject(mobile_measure);

            checkAppUpDate(data);

            jaMobiles = data.getJSONArray("result");

            Mobile mAllMobiles = new Mobile();

            isMobiles = true;

            mAllMobiles.setMobile_name(context.getString(R.string.all_mobiles));

            if (Utils.aMobiles == null)
                Utils.aMobiles = new ArrayList<>();

            // The synthetic "all mobiles" entry is added only when contains does not already find
            // one, so repeated refreshes do not stack it.
            if (!Utils.aMobiles.contains(mAllMobiles))
                Utils.aMobiles.add(mAllMobiles);

            StringBuilder current_mobiles = new StringBuilder().append("(");
            boolean first = true;

            // creo la sentencia con el numero de dispositivos validos, y los voy guardando
            for (int mobiles = 0; mobiles < jaMobiles.length(); mobiles++) {

                JSONObject row = jaMobiles.getJSONObject(mobiles);
                Mobile cur_mobile = new Mobile();

                cur_mobile.setMobile_id(row.getString("mobile_id"));
                // The first character of the name is dropped, as with placemark titles.
                cur_mobile.setMobile_name(row.getString("mobile_name").substring(1));
                cur_mobile.setMobile_type(row.getString("mobile_type"));
                cur_mobile.setMobile_status(row.getString("mobile_status"));
                cur_mobile.setIcon_status_name(row.getString("status_color"));
                cur_mobile.setIcon_pseudostatus_name(row.getString("pseudostatus_color"));
                cur_mobile.setLast_data(row.getString("last_data"));
                cur_mobile.setLast_insert(row.getString("last_insert"));
                cur_mobile.setLast_working_insert(row.getString("last_working_insert"));
                cur_mobile.setField_name(row.getString("field_name"));
                cur_mobile.setMobile_pseudostatus(row.getString("mobile_pseudostatus"));
                cur_mobile.setFarm_name(row.getString("farm_name"));
                cur_mobile.setTask_name(row.getString("task_name"));
                cur_mobile.setField_abbr(row.getString("field_abbreviation"));
                cur_mobile.setFarm_abbr(row.getString("farm_abbreviation"));
                cur_mobile.setRfid(row.getString("rfid"));
                // climate_data is optional and stays null when absent. climate_intelligent is true
                // only for the exact string "t".
                cur_mobile.setClimateData(row.has("climate_data") ? row.getString("climate_data") : null);
                cur_mobile.setClimate_intelligent(row.getString("climate_intelligent").equals("t"));
                // A null weather station id is stored as 0.
                cur_mobile.setWeather_station_id((row.isNull("weather_station_id") ? 0 : row.getInt("weather_station_id")));
                cur_mobile.setIcon_id(row.getInt("icon_id"));

                // quotes are doubled so the id stays a single SQL literal
                if (first) {
                    // Builds a parenthesised, comma-separated list. Ids A1 and O'B give ('A1',
                    // 'O''B'), and zero rows give ().
                    current_mobiles.append("\'").append(cur_mobile.getMobile_id().replace("'", "''")).append("\'");
                    first = false;
                }
                else
                    current_mobiles.append(", \'").append(cur_mobile.getMobile_id().replace("'", "''")).append("\'");



                if (!Utils.isLogout)
                    database.saveMobile(cur_mobile);

                // The measures are stored after the mobile itself and before the mobile's own icon
                // names are collected.
                processMeasuresData(database, need_icons_for_update, cur_mobile, row);

                need_icons_for_update.add(cur_mobile.getIcon_status_name());
                need_icons_for_update.add(cur_mobile.getIcon_pseudostatus_name());
            }

            current_mobiles.append(")");

            database.removeInvalidMobiles(current_mobiles.toString());

        } catch (JSONException e) {

            throw new ErrorException(context.getString(R.string.error_mobiles_data) + ": " + e.getMessage());
        }
    }

    /**
     * Stores each entry of the row's "measures" array, both as a per-mobile value and as an
     * id-to-name pair. Any missing key, including the "measures" array itself, becomes an
     * ErrorException with the measures error prefix.
     */
    private void processMeasuresData(DataBase database, ArrayList<String> need_icons_for_update, Mobile cur_mobile, JSONObject row) throws ErrorException {

        try {

            JSONArray jaMeasures = row.getJSONArray("measures");

            for (int i = 0; i < jaMeasures.length(); i++) {

                JSONObject measures_row = (JSONObject) jaMeasures.get(i);

                String cur_value = "";
                // The display value is the trimmed value, a space and the trimmed unit, so " 12.5
                // " with "mm" gives "12.5 mm". An empty value stays empty and the unit is dropped.
                if (!measures_row.getString("value").equals(""))
                    cur_value = measures_row.getString("value").trim() + " " + measures_row.getString("unit").trim();

                String cur_color = measures_row.getString("color");

                // The icon is optional. Without one, an empty icon name is saved and nothing is
                // added to the icon list.
                if (measures_row.has("icon")){

                    need_icons_for_update.add(measures_row.getString("icon"));

                    if (!Utils.isLogout)
                        database.saveMeasureMobile(measures_row.getInt("id"), cur_value, measures_row.getString("timestamp"), cur_color,cur_mobile.getMobile_id(),measures_row.getString("icon"),measures_row.getString("range_name"));
                }
                else{
                    if (!Utils.isLogout)
                        database.saveMeasureMobile(measures_row.getInt("id"), cur_value, measures_row.getString("timestamp"), cur_color,cur_mobile.getMobile_id(),"",measures_row.getString("range_name"));
                }

                if (!Utils.isLogout)
                    database.saveMeasure(measures_row.getInt("id"), measures_row.getString("name"));
            }

        } catch (JSONException e) {

            throw new ErrorException(context.getString(R.string.error_measures_data) + ": " + e.getMessage());
        }

    }

    /**
     * Validates the status and replaces the stored stations. When "result" is missing or is not an
     * array, it returns before clearing, so the previous stations are kept.
     */
    private void processClimateStationsData(String weather_stations, DataBase database) throws ErrorException, WarningException, AlertException, BlockException {

        try {

            data = new JSONObject(weather_stations);

            checkAppUpDate(data);

            if (data.optJSONArray("result") == null)
                return;

            // The table is cleared before the rows are read, so a JSON failure partway through
            // leaves only the rows saved so far.
            database.clearTableStations();

            jaStations = data.getJSONArray("result");

            if (Utils.aStations == null)
                Utils.aStations = new ArrayList<>();

            for (int i = 0; i < jaStations.length(); i++) {

                JSONObject row = jaStations.getJSONObject(i);

                // isNull is true for both a missing key and a JSON null. Only stations not
                // attached to a mobile are stored.
                if (!row.isNull("mobile_id"))
                    continue;

                Station cur_station = new Station();

                // The whole row's JSON text is stored through Utils.Convert, together with its
                // abbreviation.
                cur_station.setInfo_station(Utils.Convert(row.toString()));
                cur_station.setWeather_station_abbreviation(row.getString("weather_station_abbreviation"));

                if (!Utils.isLogout)
                    database.saveStation(cur_station);
            }

        } catch (JSONException e) {

            throw new ErrorException(context.getString(R.string.error_climate_station_data) + ": " + e.getMessage());
        }
    }

    /**
     * Validates the status, adds one synthetic "all" farm to Utils.aFarms, and saves each farm
     * with its id, name and bounding box. A missing or non-array "result" returns before the
     * synthetic farm is added.
     */
    private void processFramsData(String farms, DataBase database) throws ErrorException, WarningException, AlertException, BlockException {

        try {

            data = new JSONObject(farms);

            checkAppUpDate(data);

            if (data.optJSONArray("result") == null)
                return;

            jaFarms = data.getJSONArray("result");

            Farm farm = new Farm();
            farm.setName(context.getString(R.string.all_mobiles));

            if (Utils.aFarms == null)
                Utils.aFarms = new ArrayList<>();

            if (!Utils.aFarms.contains(farm))
                Utils.aFarms.add(farm);

            for (int i = 0; i < jaFarms.length(); i++) {

                JSONObject row = jaFarms.getJSONObject(i);

                Farm cur_farm = new Farm();

                cur_farm.setId(row.getInt("id"));
                cur_farm.setName(row.getString("name"));
                cur_farm.setX_max(row.getDouble("x_max"));
                cur_farm.setY_max(row.getDouble("y_max"));
                cur_farm.setX_min(row.getDouble("x_min"));
                cur_farm.setY_min(row.getDouble("y_min"));

                if (!Utils.isLogout)
                    database.saveFarm(cur_farm);
            }

        } catch (JSONException e) {

            throw new ErrorException(context.getString(R.string.error_farms_data) + ": " + e.getMessage());
        }
    }

    /**
     * values[0] is a percentage on a scale of 100. The text follows the flags: placemarks take
     * precedence, then mobiles, and otherwise stations, where a value of 0 switches the bar to
     * indeterminate. Posting under the fixed id numMessages replaces the same notification on
     * every update.
     */
    @Override
    protected void onProgressUpdate(Integer... values) {

        mNotifyBuilder.setProgress(100, values[0], false);

        if (isPlacemarks)
            mNotifyBuilder.setContentText(context.getString(R.string.loading_placemarks));
        else if (isMobiles)
            mNotifyBuilder.setContentText(context.getString(R.string.loading_mobiles));
        else {
            mNotifyBuilder.setContentText(context.getString(R.string.loading_stations));

            if (values[0] == 0)
                mNotifyBuilder.setProgress(100, values[0], true);
        }

        mNotificationManager.notify(
                numMessages,
                mNotifyBuilder.build());

    }

    /**
     * On the UI thread before the work starts, the label blinks: its alpha fades from 0 to 1 over
     * 150 ms and reverses endlessly until onPostExecute clears the animation.
     */
    @Override
    protected void onPreExecute() {

        if (msg_update != null) {

            msg_update.setText(context.getString(R.string.lbl_updating));
            Animation animation = new AlphaAnimation(0.0f, 1.0f);

            animation.setDuration(150);
            animation.setStartOffset(20);
            animation.setRepeatMode(Animation.REVERSE);
            animation.setRepeatCount(Animation.INFINITE);
            msg_update.startAnimation(animation);
        }
    }

    @Override
    protected void onPostExecute(Pair<String, String> result) {

        SharedPreferences.Editor editor = null;

        Intent w_result = new Intent(context, Main2Activity.class);
        PendingIntent w_pending_intent = PendingIntent.getActivity(context, 0, w_result, 0);

        // Resets the shared flag whatever the result, so another refresh can start.
        Utils.isUpdating = false;

        if (msg_update != null)
            msg_update.clearAnimation();

        Intent intent_map_receiver = new Intent(), intent_mobiles_receiver = new Intent(), intent_stations_receiver=new Intent(), intent_activity_recevier = new Intent();

        // LOGOUT matches no case here, so it only sends the four broadcasts without extras.
        switch (result.first) {

            case OK:
            case ALERT:

                // OK and ALERT both record the local time as "last_update", formatted yyyy-MM-dd
                // HH:mm:ss. ALERT also attaches its message, but only to the activity intent.
                editor = context.getSharedPreferences("Datos", Context.MODE_PRIVATE).edit();

                String fecha = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

                editor.putString("last_update", fecha);
                editor.apply();
                if (result.first.equals(ALERT)) intent_activity_recevier.putExtra(ALERT, result.second);
            break;
            case ERROR:

                // The error message is shown as long toasts; a null message shows nothing.
                if (result.second != null) {
                    Toast.makeText(context, result.second, Toast.LENGTH_LONG).show();
                    Toast.makeText(context, result.second, Toast.LENGTH_LONG).show();
                    Toast.makeText(context, result.second, Toast.LENGTH_LONG).show();
                }

                break;
            case BLOCK:

                // The BLOCK message goes to all four receivers under the BLOCK key.
                intent_map_receiver.putExtra(BLOCK,result.second);
                intent_mobiles_receiver.putExtra(BLOCK,result.second);
                intent_stations_receiver.putExtra(BLOCK,result.second);
                intent_activity_recevier.putExtra(BLOCK,result.second);
            break;
            case WARNING:

                // A WARNING only sets the "need_app_update" flag; the last update time is left
                // unchanged.
                editor = context.getSharedPreferences("Datos", Context.MODE_PRIVATE).edit();
                editor.putBoolean("need_app_update", true);
                editor.apply();
            break;
        }

        // Responder el Broadcast al mapFragment y a PlacemarksFragment
        localBroadcastManager = LocalBroadcastManager.getInstance(context);

        intent_map_receiver.setAction("com.nordenex.david.intent.action.PROCESS_RESPONSE");
        intent_map_receiver.addCategory(Intent.CATEGORY_DEFAULT);
        intent_map_receiver.setClassName("com.nordenex.david.fragments","MyRequestReceiverMap");
        localBroadcastManager.sendBroadcast(intent_map_receiver);

        intent_mobiles_receiver.setAction("com.nordenex.david.intent.action.PROCESS_RESPONSE");
        intent_mobiles_receiver.addCategory(Intent.CATEGORY_DEFAULT);
        intent_mobiles_receiver.setClassName("com.nordenex.david.fragments","MyRequestReceiverMobiles");
        localBroadcastManager.sendBroadcast(intent_mobiles_receiver);

        intent_stations_receiver.setAction("com.nordenex.david.intent.action.PROCESS_RESPONSE");
        intent_stations_receiver.addCategory(Intent.CATEGORY_DEFAULT);
        intent_stations_receiver.setClassName("com.nordenex.david.fragments","MyRequestReceiverStations");
        localBroadcastManager.sendBroadcast(intent_stations_receiver);

        // Unlike the other three, this intent gets no category and targets a class in the
        // agriexplorer package.
        intent_activity_recevier.setAction("com.nordenex.david.intent.action.PROCESS_RESPONSE");
        intent_activity_recevier.setClassName("com.nordenex.david.agriexplorer","MyRequestReceiver");
        localBroadcastManager.sendBroadcast(intent_activity_recevier);
    }

    // ###########       PRIVATE EXCEPTION CLASSES ############
    private class WarningException extends Exception {

        /**
         * Carries the WARNING text, already prefixed with the update-app string, up to
         * doInBackground.
         */
        WarningException(String s) {

            super(s);
        }
    }

    /**
     * Raised for an ERROR status and for every parsing failure, each with a section-specific
     * prefix; doInBackground reports it as ERROR.
     */
    private class ErrorException extends Exception {

        ErrorException(String s) {

            super(s);
        }
    }

    /**
     * Raised for an ALERT status in a section response; processPaycheck instead turns it into a
     * Pair.
     */
    private class AlertException extends Exception {

        AlertException(String s) {

            super(s);
        }
    }

    /**
     * Raised for a BLOCK status, and rethrown by doInBackground when the status response itself
     * reports BLOCK.
     */
    private class BlockException extends Exception {

        BlockException(String s) {

            super(s);
        }
    }
}
