/*
 * Runs one data refresh off the UI thread. It reads six server responses from the PeticionPost
 * entries in a fixed order (status check, placemarks, mobiles with their measures, climate
 * stations, farms, icons) and writes them into the local DataBase and the shared Utils lists. Each
 * stage records its outcome in the field ret, so a later WARNING, ERROR or LOGOUT replaces an
 * earlier one, while a few failures return at once. Progress updates drive either a progress bar
 * with a label or a blinking update label. onPostExecute saves a timestamp, shows dialogs or
 * toasts for the final status and, in most cases, notifies the finished listener.
 */
package com.nordenex.david.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.MenuItem;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.util.Pair;

import com.google.android.gms.maps.SupportMapFragment;
import com.nordenex.david.agriexplorer.LoginActivity;
import com.nordenex.david.agriexplorer.R;
import com.nordenex.david.database.DataBase;
import com.nordenex.david.models.Farm;
import com.nordenex.david.models.Icon;
import com.nordenex.david.models.Mobile;
import com.nordenex.david.models.Placemark;
import com.nordenex.david.models.Station;
import com.nordenex.david.services.MainIntentService;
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
 * Takes PeticionPost requests, reports integer percentages and yields a pair of status tag and
 * message. The entries array must hold at least six requests, read in this order: index 0 is the
 * status check, then 2 placemarks, 1 mobiles, 3 stations, 4 farms and 5 icons.
 */
public class GetPlacemarksTask2 extends AsyncTask<PeticionPost, Integer, Pair<String, String>> {

    /**
     * Status tags compared against the server's "status" field in checkAppUpDate and reused as the
     * first element of the result pair; LOGOUT is only produced locally, when Utils.isLogout is
     * set after a stage.
     */
    private static final String ALERT = "ALERT";
    private static final String OK = "OK";
    private static final String WARNING = "WARNING";
    private static final String ERROR = "ERROR";
    private static final String LOGOUT = "LOGOUT";
    private static final String BLOCK = "BLOCK";
    /**
     * These flags pick the label in onProgressUpdate: placemarks while isPlacemarks is set,
     * mobiles while isMobiles is set, stations otherwise.
     */
    private boolean isPlacemarks;
    private boolean isMobiles;
    /**
     * Scratch holder for the most recently parsed response; each process method overwrites it.
     */
    private JSONObject data;
    private SupportMapFragment mapFragment;
    /**
     * Parsed result arrays; the placemark, mobile, station and farm arrays are set to null after a
     * successful farm or icon stage.
     */
    private JSONArray jaPlacemarks;
    private JSONArray jaMobiles;
    private JSONArray jaStations;
    private JSONArray jaFarms;
    private JSONArray jaIcons;
    private Activity activity;
    private MenuItem item;
    /**
     * Running outcome of doInBackground. It stays null while every stage succeeds and becomes OK
     * at the end; any stage can overwrite it, so the last recorded problem wins. onProgressUpdate
     * also reads it on the UI thread to show an early ALERT dialog.
     */
    private Pair<String, String> ret = null;

    private final TextView txtMsg;
    private final TextView txtUpdateMsg;
    private final ProgressBar progressBar;
    private final LoadingTaskFinishedListener finishedListener;

    public GetPlacemarksTask2(Activity activity, SupportMapFragment map, ProgressBar progressBar,
                              LoadingTaskFinishedListener listener,
                              TextView txtMsg, TextView txtUpdateMsg,
                              Fragment drawerFragment, MenuItem item) {

        this.activity = activity;
        this.mapFragment = map;
        this.finishedListener = listener;
        this.progressBar = progressBar;
        this.txtMsg = txtMsg;
        this.txtUpdateMsg = txtUpdateMsg;
        this.item = item;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // A non-null txtMsg means the full loading screen: the generic loading text with an
        // indeterminate bar until the first percentage arrives. Otherwise txtUpdateMsg must be
        // non-null.
        if (txtMsg != null) {
            txtMsg.setText(activity.getString(R.string.loading));
            progressBar.setIndeterminate(true);
        } else {
            txtUpdateMsg.setText(activity.getString(R.string.lbl_updating));
            // Fades the update label from invisible to opaque over 150 ms and back, forever,
            // giving a blink that onPostExecute stops with clearAnimation.
            Animation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(150);
            animation.setStartOffset(20);
            animation.setRepeatMode(Animation.REVERSE);
            animation.setRepeatCount(Animation.INFINITE);
            txtUpdateMsg.startAnimation(animation);
        }
    }

    /**
     * Each stage has its own try block, so a failure in one usually still lets the next run.
     * Immediate returns happen on a lost connection or bad JSON in the status check, on a BLOCK
     * status, on a lost connection while reading placemarks, and on an ErrorException from the
     * stations stage. Everything else is written to the field ret. Every finally block wipes the
     * station, general and measure tables and sets ret to LOGOUT if Utils.isLogout was raised
     * meanwhile.
     */
    @Override
    protected Pair<String, String> doInBackground(PeticionPost... entries) {
        String strPlacemarks;
        String strMobiles;
        String strStations;
        String strFarms;
        String strIcons = "";

        Log.d("desc", "inicio");

        // One database handle is shared by all stages; the finally blocks fetch it again before
        // clearing tables.
        DataBase db = Utils.getDB(activity);

        // Collects icon names from placemarks, mobiles and measures across stages; duplicates are
        // kept.
        ArrayList<String> iconNames = new ArrayList<>();

        try {
            // publishProgress(0) lets onProgressUpdate refresh the label and, if ret already holds
            // an ALERT, show its dialog.
            publishProgress(0);
            //Comprobando el estado de la aplicación
            String strPaycheck = entries[0].getRespueta();
            // This local ret shadows the field. The status check only yields a tag here, and an
            // ALERT or BLOCK tag is turned into an exception so that the catch blocks below, which
            // refer to the field, can record or return it. A WARNING or ERROR status is thrown
            // straight out of processPaycheck, recorded in the field, and the task goes on.
            Pair<String, String> ret = processPaycheck(strPaycheck);
            if(ret.first.equals(BLOCK)){
                throw new BlockException(ret.second);
            }else if (ret.first.equals(ALERT)){
                throw new AlertException(ret.second);
            }
        } catch (final IOException | CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException | JSONException e) {
            // Without a readable status response the task stops and reports a lost connection; the
            // later stages are skipped.
            return new Pair<>(ERROR, activity.getString(R.string.msg_lost_conection));
        } catch (final WarningException e) {
            ret = new Pair<>(WARNING, e.getMessage());
        } catch (final ErrorException e) {
            ret = new Pair<>(ERROR, e.getMessage());
        } catch (final BlockException e) {
            // Returns at once. The finally block still runs, but a LOGOUT it assigns to the field
            // does not change this returned pair.
            return new Pair<>(BLOCK, e.getMessage());
        } catch (final AlertException e) {
            // An extra update is pushed here only when a bar exists; the unconditional
            // publishProgress calls of the next stages also give onProgressUpdate a chance to show
            // the ALERT dialog.
            if (progressBar != null) publishProgress(0);
            ret = new Pair<>(ALERT, e.getMessage());
        } finally {
            // Utils.isLogout can be raised while this stage runs. If so, the cached data is wiped
            // and the outcome becomes LOGOUT, which overrides whatever the stage recorded.
            if (Utils.isLogout) {
                db = Utils.getDB(activity);
                db.clearTableStations();
                db.clearTables();
                db.clearTableMeasures();
                ret = new Pair<>(LOGOUT, "");
            }
        }


        try {
            // Set before publishing so that the first update of this stage shows the placemark
            // label.
            isPlacemarks = true;
            publishProgress(0);
            //Obteniendo las placemarcas
            strPlacemarks = entries[2].getRespueta();
            // There is no empty-string check here, unlike stations, farms and icons, so an empty
            // response reaches the JSON parser and is reported as an ErrorException.
            processPlacemarksData(strPlacemarks, db, iconNames);
        } catch (final IOException | CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
            // A lost connection here also ends the task immediately, after the finally block runs.
            return new Pair<>(ERROR, activity.getString(R.string.msg_lost_conection));
        } catch (final WarningException e) {
            ret = new Pair<>(WARNING, e.getMessage());
        } catch (final ErrorException e) {
            ret = new Pair<>(ERROR, e.getMessage());
        } finally {
            if (Utils.isLogout) {
                db = Utils.getDB(activity);
                db.clearTableStations();
                db.clearTables();
                db.clearTableMeasures();
                ret = new Pair<>(LOGOUT, "");
            }
        }

        // Switches the progress label to mobiles before that stage publishes.
        isPlacemarks = false;
        isMobiles = true;

        try {
            publishProgress(0);
            //Obteniendo los móviles
            strMobiles = entries[1].getRespueta();
            processMobilesMeasuresData(strMobiles, db, iconNames);
        } catch (final IOException | CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
            // From this stage on, a lost connection is recorded but the remaining stages still
            // run.
            ret = new Pair<>(ERROR, activity.getString(R.string.msg_lost_conection));
        } catch (final WarningException e) {
            ret = new Pair<>(WARNING, e.getMessage());
        } catch (final ErrorException e) {
            ret = new Pair<>(ERROR, e.getMessage());
        } finally {
            if (Utils.isLogout) {
                db = Utils.getDB(activity);
                db.clearTableStations();
                db.clearTables();
                db.clearTableMeasures();
                ret = new Pair<>(LOGOUT, "");
            }
        }

        // With both flags false, the progress label reads stations for the rest of the task.
        isMobiles = false;

        try {
            //Obteniendo las estaciones climáticas
            strStations = entries[3].getRespueta();
            // An empty stations response means there is nothing to load, and the stored stations
            // are left untouched.
            if (!strStations.equals("")) {
                processClimateStationsData(strStations, db);
            }
        } catch (final IOException | CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
            ret = new Pair<>(ERROR, activity.getString(R.string.msg_lost_conection));
        } catch (final WarningException e) {
            ret = new Pair<>(WARNING, e.getMessage());
        } catch (final ErrorException e) {
            // An error in the station data ends the task, while a warning is only recorded.
            return new Pair<>(ERROR, e.getMessage());
        } finally {
            if (Utils.isLogout) {
                db = Utils.getDB(activity);
                db.clearTableStations();
                db.clearTables();
                db.clearTableMeasures();
                ret = new Pair<>(LOGOUT, "");
            }
        }

        try {
            //Obteniendo los campos
            strFarms = entries[4].getRespueta();
            if (!strFarms.equals("")) {
                // On success the cached arrays are released. If a logout happened meanwhile, the
                // outcome is first set to ERROR with no message and then replaced by LOGOUT in the
                // finally block.
                processFramsData(strFarms, db);
                jaMobiles = null;
                jaPlacemarks = null;
                jaStations = null;
                jaFarms = null;
                if (Utils.isLogout) ret = new Pair<>(ERROR, null);
            }
        } catch (final IOException | CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
            ret = new Pair<>(ERROR, activity.getString(R.string.msg_lost_conection));
        } catch (final WarningException e) {
            ret = new Pair<>(WARNING, e.getMessage());
        } catch (final ErrorException e) {
            ret = new Pair<>(ERROR, e.getMessage());
        } catch (final BlockException e) {
            // An ALERT or BLOCK status in the farms response only stops parsing that response; it
            // is logged and does not change ret.
            e.printStackTrace();
        }  catch (final AlertException e) {
            e.printStackTrace();
        } finally {
            if (Utils.isLogout) {
                db = Utils.getDB(activity);
                db.clearTableStations();
                db.clearTables();
                db.clearTableMeasures();
                ret = new Pair<>(LOGOUT, "");
            }
        }

        try {
            //Obteniendo los iconos desde el servidor
            strIcons = entries[5].getRespueta();
            if (!strIcons.equals("")) {
                // Uses the same release and logout handling as the farm stage.
                processIconsData(strIcons, db);
                jaMobiles = null;
                jaPlacemarks = null;
                jaStations = null;
                jaFarms = null;
                if (Utils.isLogout) ret = new Pair<>(ERROR, null);
            }
        } catch (final IOException | CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
            ret = new Pair<>(ERROR, activity.getString(R.string.msg_lost_conection));
        } catch (final WarningException e) {
            ret = new Pair<>(WARNING, e.getMessage());
        } catch (final ErrorException e) {
            ret = new Pair<>(ERROR, e.getMessage());
        } catch (final BlockException e) {
            e.printStackTrace();
        }  catch (final AlertException e) {
            e.printStackTrace();
        } finally {
            if (Utils.isLogout) {
                db = Utils.getDB(activity);
                db.clearTableStations();
                db.clearTables();
                db.clearTableMeasures();
                ret = new Pair<>(LOGOUT, "");
            }
        }

        // No stage recorded anything, so the refresh counts as OK.
        if (ret == null)
            ret = new Pair<>(OK, "");

        return ret;
    }

    /**
     * Parses a bare JSON array of icon descriptions, with no status envelope, and saves each one
     * unless a logout is in progress. A missing or mistyped field becomes an ErrorException
     * prefixed with the icon error text.
     */
    private void processIconsData(String strIcons, DataBase db) throws ErrorException, WarningException, AlertException, BlockException {
        try {
            jaIcons = new JSONArray(strIcons);

            for (int i = 0; i < jaIcons.length(); i++) {
                if (progressBar != null)
                    publishProgress((int) (((float) i / (float) jaIcons.length()) * 100));

                JSONObject iconObject = jaIcons.getJSONObject(i);
                Icon icon = new Icon();
                icon.setId(iconObject.getInt("id"));
                icon.setName(iconObject.getString("name"));
                icon.setPath(iconObject.getString("path"));
                // Width and height arrive as JSON numbers and are narrowed to float.
                icon.setWidth((float) iconObject.getDouble("width"));
                icon.setHeight((float) iconObject.getDouble("height"));
                icon.setAnchorType(iconObject.getString("anchor_type"));

                if (!Utils.isLogout) db.saveIcon(icon);
            }
        } catch (JSONException e) {
            throw new ErrorException(activity.getString(R.string.error_icons_data) + ": " + e.getMessage());
        }
    }

    /**
     * Turns the status envelope into a tag. ALERT and BLOCK are returned with their messages, a
     * WARNING or ERROR status escapes as an exception, and any other status yields OK.
     */
    private Pair<String, String> processPaycheck(final String strPaycheck) throws WarningException, ErrorException, JSONException {
        data = new JSONObject(strPaycheck);
        try{
            checkAppUpDate(data);
        }catch (final AlertException e){
            return new Pair<>(ALERT, data.getString("alert_message"));
        }catch (final BlockException e){
            return new Pair<>(BLOCK, data.getString("block_message"));
        }
        return new Pair<>(OK, "");
    }

    /**
     * Parses the farm envelope, adds the shared "all" entry to Utils.aFarms once, and saves each
     * farm with its bounding box. ALERT and BLOCK statuses are passed on to the caller; JSON
     * problems become an ErrorException.
     */
    private void processFramsData(final String strFarms, DataBase db) throws ErrorException, WarningException, AlertException, BlockException {
        try {
            data = new JSONObject(strFarms);
            checkAppUpDate(data);
            if (data.getJSONArray("result") != null) {
                jaFarms = data.getJSONArray("result");
                Farm allFarms = new Farm();
                allFarms.setName(activity.getString(R.string.all_mobiles));
                // The shared list is created lazily, and the "all" farm is added only when no
                // equal entry is present, so repeated refreshes do not stack it.
                if (Utils.aFarms == null)
                    Utils.aFarms = new ArrayList<>();
                if (!Utils.aFarms.contains(allFarms)) {
                    Utils.aFarms.add(allFarms);
                }
                for (int i = 0; i < jaFarms.length(); i++) {
                    if (progressBar != null) publishProgress((int) (((float) i / (float) jaFarms.length()) * 100));

                    JSONObject farmObject = jaFarms.getJSONObject(i);
                    Farm farm = new Farm();
                    farm.setId(farmObject.getInt("id"));
                    farm.setName(farmObject.getString("name"));
                    farm.setX_max(farmObject.getDouble("x_max"));
                    farm.setY_max(farmObject.getDouble("y_max"));
                    farm.setX_min(farmObject.getDouble("x_min"));
                    farm.setY_min(farmObject.getDouble("y_min"));

                    if (!Utils.isLogout) db.saveFarm(farm);
                }
            }
        } catch (JSONException e) {
            throw new ErrorException(activity.getString(R.string.error_farms_data) + ": " + e.getMessage());
        }

    }

    /**
     * Rebuilds the station table from the envelope's result array. The table is cleared first,
     * then only entries whose mobile_id is null or absent are saved, since org.json's isNull
     * treats a missing key as null.
     */
    private void processClimateStationsData(final String strStations, DataBase db) throws ErrorException, WarningException {
        try {
            data = new JSONObject(strStations);
            checkAppUpDate(data);

            if (data.getJSONArray("result") != null) {
                // Because the table is cleared before the loop, a JSON error partway through
                // leaves only the stations saved so far.
                db.clearTableStations();
                jaStations = data.getJSONArray("result");
                if (Utils.aStations == null)
                    Utils.aStations = new ArrayList<>();

                for (int i = 0; i < jaStations.length(); i++) {
                    if (progressBar != null)
                        publishProgress((int) (((float) i / (float) jaStations.length()) * 100));

                    JSONObject stationObject = jaStations.getJSONObject(i);
                    if (stationObject.isNull("mobile_id")) {
                        Station station = new Station();
                        // The whole station object is kept as text via Utils.Convert, alongside
                        // its abbreviation.
                        station.setInfo_station(Utils.Convert((stationObject.toString())));
                        station.setWeather_station_abbreviation(stationObject.getString("weather_station_abbreviation"));
                        if (!Utils.isLogout)
                            db.saveStation(station);
                    }
                }
            }
        } catch (JSONException e) {
            throw new ErrorException(activity.getString(R.string.error_climate_station_data) + ": " + e.getMessage());
        } catch (BlockException e) {
            // An ALERT or BLOCK status skips this response without reaching the caller.
            e.printStackTrace();
        }  catch (final AlertException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses mobiles from the envelope and saves each one with its measures, gathering icon names.
     * Afterwards it asks the database to drop mobiles absent from this response.
     */
    private void processMobilesMeasuresData(String strMobiles, DataBase db, ArrayList<String> iconNames) throws ErrorException, WarningException {
        try {
            data = new JSONObject(strMobiles);
            checkAppUpDate(data);

            jaMobiles = data.getJSONArray("result");
            // The "all mobiles" entry in Utils.aMobiles is added once, as for farms.
            Mobile allMobiles = new Mobile();
            allMobiles.setMobile_name(activity.getString(R.string.all_mobiles));
            if (Utils.aMobiles == null)
                Utils.aMobiles = new ArrayList<>();
            if (!Utils.aMobiles.contains(allMobiles)) {
                Utils.aMobiles.add(allMobiles);
            }

            // Builds a parenthesised, quoted id list for removeInvalidMobiles: ids A and B give
            // ('A', 'B'); an empty result gives ().
            StringBuilder mobiles = new StringBuilder();
            mobiles.append("(");
            boolean first = true;

            for (int i = 0; i < jaMobiles.length(); i++) {
                if (progressBar != null) publishProgress((int) (((float) i / (float) jaMobiles.length()) * 100));

                JSONObject mobileObject = jaMobiles.getJSONObject(i);
                Mobile mobile = new Mobile();
                mobile.setMobile_id(mobileObject.getString("mobile_id"));
                // Drops the first character of the name, so "XPump" becomes "Pump".
                mobile.setMobile_name(mobileObject.getString("mobile_name").substring(1));
                mobile.setMobile_type(mobileObject.getString("mobile_type"));
                mobile.setMobile_status(mobileObject.getString("mobile_status"));
                mobile.setIcon_status_name(mobileObject.getString("status_color"));
                mobile.setIcon_pseudostatus_name(mobileObject.getString("pseudostatus_color"));
                mobile.setLast_data(mobileObject.getString("last_data"));
                mobile.setLast_insert(mobileObject.getString("last_insert"));
                mobile.setLast_working_insert(mobileObject.getString("last_working_insert"));
                mobile.setField_name(mobileObject.getString("field_name"));
                mobile.setMobile_pseudostatus(mobileObject.getString("mobile_pseudostatus"));
                mobile.setFarm_name(mobileObject.getString("farm_name"));
                mobile.setTask_name(mobileObject.getString("task_name"));
                mobile.setField_abbr(mobileObject.getString("field_abbreviation"));
                mobile.setFarm_abbr(mobileObject.getString("farm_abbreviation"));
                mobile.setRfid(mobileObject.getString("rfid"));
                // climate_data is optional and stored as null when absent. climate_intelligent is
                // true only for the exact string "t". A null weather_station_id is stored as 0.
                mobile.setClimateData(mobileObject.has("climate_data") ? mobileObject.getString("climate_data") : null);
                mobile.setClimate_intelligent(mobileObject.getString("climate_intelligent").equals("t"));
                mobile.setWeather_station_id(!mobileObject.isNull("weather_station_id") ? mobileObject.getInt("weather_station_id") : 0);
                mobile.setIcon_id(mobileObject.getInt("icon_id"));

                if (first) {
                    mobiles.append("'");
                    mobiles.append(mobile.getMobile_id());
                    mobiles.append("'");
                    first = false;
                } else {
                    mobiles.append(", '");
                    mobiles.append(mobile.getMobile_id());
                    mobiles.append("'");
                }
                // Measures are processed even during a logout, but processMeasuresData skips its
                // writes in that case too.
                if (!Utils.isLogout) db.saveMobile(mobile);

                processMeasuresData(db, iconNames, mobile, mobileObject);

                // Both status and pseudostatus icon names are collected for every mobile,
                // including repeats.
                iconNames.add(mobile.getIcon_status_name());
                iconNames.add(mobile.getIcon_pseudostatus_name());
            }
            mobiles.append(")");
            // Runs after every mobile is saved; if a JSON error interrupts the loop, this step is
            // skipped.
            db.removeInvalidMobiles(mobiles.toString());
        } catch (JSONException e) {
            throw new ErrorException(activity.getString(R.string.error_mobiles_data) + ": " + e.getMessage());
        } catch (BlockException e) {
            e.printStackTrace();
        }  catch (final AlertException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves every measure of one mobile twice: once linked to the mobile with its display value,
     * colour, timestamp, icon and range, and once as an id-to-name entry.
     */
    private void processMeasuresData(DataBase db, ArrayList<String> iconNames, Mobile mobile, JSONObject mobileObject) throws ErrorException {
        try {
            JSONArray jaMeasures = mobileObject.getJSONArray("measures");

            for (int j = 0; j < jaMeasures.length(); j++) {
                JSONObject measure = (JSONObject) jaMeasures.get(j);
                String value = "";
                // A non-empty value is trimmed and joined with its trimmed unit, so " 12.5 " and
                // "mm" give "12.5 mm". An empty value stays empty, and the unit is not read.
                if (!measure.getString("value").equals("")) {
                    value = measure.getString("value").trim() + " " + measure.getString("unit").trim();
                }
                String color = measure.getString("color");

                // A measure with an icon adds that icon to iconNames and stores it; a measure
                // without one is stored with an empty icon name.
                if (measure.has("icon")) {
                    iconNames.add(measure.getString("icon"));
                    if (!Utils.isLogout)
                        db.saveMeasureMobile(
                                measure.getInt("id"),
                                value,
                                measure.getString("timestamp"),
                                color,
                                mobile.getMobile_id(),
                                measure.getString("icon"),
                                measure.getString("range_name")
                        );
                } else {
                    if (!Utils.isLogout)
                        db.saveMeasureMobile(
                                measure.getInt("id"),
                                value,
                                measure.getString("timestamp"),
                                color,
                                mobile.getMobile_id(),
                                "",
                                measure.getString("range_name")
                        );
                }
                if (!Utils.isLogout)
                    db.saveMeasure(measure.getInt("id"), measure.getString("name"));
            }
        } catch (JSONException e) {
            throw new ErrorException(activity.getString(R.string.error_measures_data) + ": " + e.getMessage());
        }


    }


    /**
     * Parses placemarks from the envelope and saves each one with its position, heading, colours
     * and icon id. Entries with a JSON null lat or lon are skipped.
     */
    private void processPlacemarksData(final String strPlacemarks, DataBase db, ArrayList<String> iconNames) throws ErrorException, WarningException {
        try {
            data = new JSONObject(strPlacemarks);
            checkAppUpDate(data);

            jaPlacemarks = data.getJSONArray("result");
            isPlacemarks = true;
            if (Utils.aPlacemarks == null)
                Utils.aPlacemarks = new ArrayList<>();

            //Si se abrió el mapa se borrán las imágenes previas
            if (mapFragment != null) Utils.mIcons = null;

            for (int i = 0; i < jaPlacemarks.length(); i++) {
                if (progressBar != null) publishProgress((int) (((float) i / (float) jaPlacemarks.length()) * 100));

                JSONObject placemarkObject = jaPlacemarks.getJSONObject(i);
                Placemark placemark = new Placemark();
                // In org.json a JSON null is the JSONObject.NULL sentinel, whose equals(null) is
                // true, so a null coordinate skips the entry. A missing lat or lon key throws
                // instead and ends the stage.
                if (placemarkObject.get("lat").equals(null)) continue;
                placemark.setLat(placemarkObject.getDouble("lat"));
                if (placemarkObject.get("lon").equals(null)) continue;
                placemark.setLon(placemarkObject.getDouble("lon"));

                placemark.setMobile_id(placemarkObject.getString("mobile_id"));
                // The title loses its first character, as the mobile name does, and the html is
                // passed through Utils.Convert.
                placemark.setTitle(placemarkObject.getString("title").substring(1));
                placemark.setHtml(Utils.Convert(placemarkObject.getString("html")));
                // A missing or null heading defaults to 0.0.
                placemark.setHeading((placemarkObject.has("heading") && !placemarkObject.isNull("heading")) ? placemarkObject.getDouble("heading") : 0.0);
                placemark.setColor_pseudostatus(placemarkObject.getString("color_pseudostatus"));
                placemark.setColor_status(placemarkObject.getString("color_status"));
                placemark.setIcon_id(placemarkObject.getInt("icon_id"));

                //Guardar Placemark
                if (!Utils.isLogout) db.savePlacemarck(placemark);

                iconNames.add(placemark.getIcon_status_name());
                iconNames.add(placemark.getIcon_pseudostatus_name());

            }
        } catch (JSONException e) {
            // When the raw response mentions GoogleMapAPI:createMarkerIcon, the message reports
            // the last two colon-separated pieces of the response instead of the parser error; a
            // response ending in ...:a:b yields "a:b".
            if (strPlacemarks.contains("GoogleMapAPI:createMarkerIcon")) {
                String[] split = strPlacemarks.split(":");
                throw new ErrorException(activity.getString(R.string.error_placemarks_data) + ": " + "No se pudo encontrar el icono: " + split[split.length - 2] + ":" + split[split.length - 1]);
            } else {
                throw new ErrorException(activity.getString(R.string.error_placemarks_data) + ": " + e.getMessage());
            }

        } catch (BlockException e) {
            e.printStackTrace();
        } catch (AlertException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the UI thread. It shows a pending ALERT dialog once, then updates the loading label
     * and bar when a bar exists.
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

        if(ret  != null){
            // Utils.alertShown keeps this dialog from appearing again, in this run or later ones,
            // until it is reset, as the BLOCK handler does.
            if (ret.first.equals(ALERT) && !Utils.alertShown) {
                Utils.alertShown = true;
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.title_alert_warning)
                        .setMessage(ret.second)
                        .setPositiveButton(R.string.continue_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        }

        // With a bar present txtMsg is used too, so the two must be supplied together.
        if (progressBar != null) {
            progressBar.setIndeterminate(false);
            if (isPlacemarks)
                txtMsg.setText(activity.getString(R.string.loading_placemarks));
            else if (isMobiles)
                txtMsg.setText(activity.getString(R.string.loading_mobiles));
            else
                txtMsg.setText(activity.getString(R.string.loading_stations));

            // A value of 100 or more switches to the image-loading label and an indeterminate bar;
            // the stage loops only publish 0 to 99.
            if (values[0] >= 100) {
                txtMsg.setText(activity.getString(R.string.loading_images));
                progressBar.setIndeterminate(true);
            }
            progressBar.setProgress(values[0]);
        }

    }

    /**
     * Runs for every result. It clears the updating flag, stops the blink, stores the finish time,
     * reports icons that could not be found, then acts on the result tag. LOGOUT matches no case,
     * so the listener is not notified after a logout.
     */
    @Override
    protected void onPostExecute(Pair<String, String> result) {
        super.onPostExecute(result);
        Utils.isUpdating = false;

        if (txtUpdateMsg != null) txtUpdateMsg.clearAnimation();
        SharedPreferences.Editor editor = activity.getSharedPreferences("Datos", Context.MODE_PRIVATE).edit();
        // The finish time is stored as year-month-day with 24-hour time to the second, in the
        // Datos preferences.
        SimpleDateFormat dateF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        editor.putString("last_update", dateF.format(new Date()));
        editor.apply();


        // The missing icon names are joined with ", " after each one, so a and b give "a, b, ".
        if (BitmapWorkerTask2.icons_not_found.size() > 0) {
            String msg = "";
            for (String s : BitmapWorkerTask2.icons_not_found
            ) {
                msg += s + ", ";
            }
            Toast.makeText(activity, "No se pudieron encntrar los siguientes iconos: \n" + msg, Toast.LENGTH_LONG).show();
            Toast.makeText(activity, "No se pudieron encntrar los siguientes iconos: \n" + msg, Toast.LENGTH_LONG).show();
        }

        Log.d("desc", "fin");

        switch (result.first) {
            case ALERT:
                // If the alert was already shown during progress, or in background-refresh mode,
                // the listener is notified directly. Otherwise loading finishes only after the
                // user presses continue.
                if (Utils.alertShown || progressBar == null) {
                    getFromDb();
                } else {
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.title_alert_warning)
                            .setMessage(result.second)
                            .setPositiveButton(R.string.continue_button, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getFromDb();
                                    Utils.alertShown = true;
                                    dialog.dismiss();
                                }
                            })
                            .setCancelable(false)
                            .show();
                }
                break;

            case WARNING:
                // The listener is notified first; the update dialog then offers the app rating
                // page.
                getFromDb();
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.title_alert_warning)
                        .setMessage(activity.getString(R.string.update_app))
                        .setPositiveButton(R.string.btn_ok_alert_logout, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Utils.openAppRating(activity);
                                dialog.dismiss();
                            }
                        })
                        .show();
                break;
            case OK:
                getFromDb();
                break;
            case ERROR:
                // The listener is still notified. A null message, as set after a logout in the
                // farm or icon stage, suppresses the toasts.
                getFromDb();
                if (result.second != null) {
                    Toast.makeText(activity, result.second, Toast.LENGTH_LONG).show();
                    Toast.makeText(activity, result.second, Toast.LENGTH_LONG).show();
                    Toast.makeText(activity, result.second, Toast.LENGTH_LONG).show();
                }
                break;

            // A blocked account gets a non-cancellable dialog whose button logs the user out. It
            // removes the stored user and map type, finishes the activity, wipes the measure and
            // other tables, resets the placemark type, last view and alert flag, raises isLogout,
            // stops the background service and opens the login screen. The listener is not
            // notified here.
            case BLOCK:
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.title_alert_warning)
                            .setMessage(result.second)
                            .setPositiveButton(R.string.back_login_button, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    SharedPreferences.Editor editor = activity.getSharedPreferences("Datos", Context.MODE_PRIVATE).edit();
                                    editor.remove("usr");
                                    editor.apply();
                                    editor.remove("map_type");
                                    editor.apply();
                                    activity.finish();
                                    Utils.getDB(activity).clearTableMeasures();
                                    Utils.placemark_type = "color_status";
                                    Utils.last_view = R.id.nav_map;
                                    Utils.isLogout = true;
                                    Utils.alertShown = false;
                                    Utils.getDB(activity).clearTableMeasures();
                                    Utils.getDB(activity).clearTables();
                                    Intent intent = new Intent(activity, MainIntentService.class);
                                    activity.stopService(intent);
                                    Intent home = new Intent(activity, LoginActivity.class);
                                    activity.startActivity(home);
                                    return;
                                }
                            })
                            .setCancelable(false)
                            .show();
                break;
        }

    }

    /**
     * Implemented by the screen that started the task; receives the menu item given to the
     * constructor.
     */
    public interface LoadingTaskFinishedListener {
        void onTaskFinished(MenuItem item);
    }

    private void getFromDb() {
        if (this.finishedListener != null)
            this.finishedListener.onTaskFinished(item);
    }

    /**
     * Throws the exception matching the envelope's status, using message, alert_message or
     * block_message. Any other status, such as OK, returns normally, and a missing status key
     * throws JSONException.
     */
    private void checkAppUpDate(JSONObject data) throws WarningException, ErrorException, JSONException, AlertException, BlockException {
        switch (data.getString("status")) {
            case WARNING:
                throw new WarningException(activity.getString(R.string.update_app) + ": " + data.getString("message"));
            case ERROR:
                throw new ErrorException(data.getString("message"));
            case ALERT:
                throw new AlertException(data.getString("alert_message"));
            case BLOCK:
                throw new BlockException(data.getString("block_message"));
        }
    }


    /**
     * These checked exceptions carry a status message from checkAppUpDate to the stage handlers in
     * doInBackground, where each kind maps to its result tag.
     */
    @SuppressWarnings("serial")
    private class WarningException extends Exception {
        WarningException(String message) {
            super(message);
        }
    }


    @SuppressWarnings("serial")
    private class ErrorException extends Exception {
        ErrorException(String message) {
            super(message);
        }
    }

    @SuppressWarnings("serial")
    private class AlertException extends Exception {
        AlertException(String message) {
            super(message);
        }
    }

    @SuppressWarnings("serial")
    private class BlockException extends Exception {
        BlockException(String message) {
            super(message);
        }
    }
}
