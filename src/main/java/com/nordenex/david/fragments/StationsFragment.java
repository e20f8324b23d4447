/*
 * Shows a table of weather readings, with one row per stored station and one per climate-reporting
 * mobile, and keeps it current. onResume loads stations from the database into Utils.aStations and
 * mobiles from Mobile.getClimateIntelligent(). It then finds the table views in the activity,
 * either builds the table or shows the empty view, and registers a local broadcast receiver that
 * onPause removes. That receiver and the onTaskFinished callback repeat the reload-and-display
 * step, and buildTable turns each record's JSON into formatted, colored cells. Tapping a mobile's
 * row replaces the main content frame with a MobileInfoRouteFragment for that mobile.
 */
package com.nordenex.david.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nordenex.david.agriexplorer.Main2Activity;
import com.nordenex.david.agriexplorer.R;
import com.nordenex.david.agriexplorer.SplashScreenActivity;
import com.nordenex.david.models.Mobile;
import com.nordenex.david.tasks.GetPlacemarksTask2;
import com.nordenex.david.utilities.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be hosted by Main2Activity, because onResume casts its activity to that type. It also
 * serves as the finished callback of GetPlacemarksTask2 through onTaskFinished.
 */
public class StationsFragment extends Fragment implements GetPlacemarksTask2.LoadingTaskFinishedListener {

    /**
     * Table that buildTable fills. It is found in onResume through the activity's view tree, not
     * in onCreateView.
     */
    private TableLayout stations_list;
    /**
     * Climate-reporting mobiles. The list is replaced on every reload, and buildTable reads it
     * after Utils.aStations.
     */
    private List<Mobile> climateIntelligent;
    private TextView empty;
    private SharedPreferences sp;
    private ScrollView scrollViewClimate;
    /**
     * A new receiver is created on each onResume, so the instance onPause unregisters is the one
     * most recently registered.
     */
    private MyRequestReceiverStations receiver;


    public StationsFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.stations_fragment, container, false);
        empty = rootView.findViewById(R.id.empty_data);

        // Kept in the field. onResume does its own local lookup of the same "Datos" preferences.
        sp = getActivity().getSharedPreferences("Datos",Context.MODE_PRIVATE);

        //Permite mostrar el menu para el fragment
        setHasOptionsMenu(true);

        return rootView;
    }


    /**
     * Reloads only the mobiles, not Utils.aStations, and shows the table when either list has
     * entries. It reads scrollViewClimate, which is first assigned in onResume, so it relies on
     * onResume having already run.
     */
    @Override
    public void onTaskFinished(MenuItem item) {
        climateIntelligent = new ArrayList<>();
        climateIntelligent = Mobile.getClimateIntelligent();

        // The empty view appears only when both lists are empty; a single station or a single
        // mobile is enough to show the table.
        if(Utils.aStations.size()<1 && climateIntelligent.size()<=0){
            empty.setVisibility(View.VISIBLE);
            scrollViewClimate.setVisibility(View.INVISIBLE);
        }else{
            scrollViewClimate.setVisibility(View.VISIBLE);
            empty.setVisibility(View.INVISIBLE);
            buildTable();
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_map, menu);

        // Icono de barra de busqueda (true/false) esconde o muestra
        MenuItem searchItem = menu.findItem(R.id.action_search);
        // The shared map menu is reused here with its search action hidden.
        searchItem.setVisible(false);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No item is handled here; every selection goes to the superclass.
        switch (item.getItemId()) {
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This local lookup shadows the field, and the dialog listener below captures this local
        // to clear the flag.
        SharedPreferences sp = getActivity().getSharedPreferences("Datos", Context.MODE_PRIVATE);
        // The dialog appears only while the stored flag is true. The continue button opens the app
        // rating and writes false, which stops the dialog on later resumes. Dismissing it any
        // other way leaves the flag true.
        if (sp.contains("need_app_update")) {
            boolean need_app_update = sp.getBoolean("need_app_update", false);
            if (need_app_update) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.title_alert_warning);
                builder.setMessage(R.string.update_app);
                builder.setPositiveButton(R.string.continue_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Utils.openAppRating(getActivity());
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putBoolean("need_app_update", false);
                        editor.apply();
                    }
                });

                final AlertDialog dialog = builder.create();
                dialog.show();
            }
        }

        ((Main2Activity)getActivity()).checkLastUpdate();
        ((Main2Activity)getActivity()).checkFCMToken();

        // Both views are looked up from the activity, so the fragment's view must already be
        // attached. They are reassigned on each resume.
        scrollViewClimate = getActivity().findViewById(R.id.scrollViewClimate);
        stations_list = getActivity().findViewById(R.id.tblClimateInfo);

        // Stations are reloaded from the database on every resume into the shared Utils.aStations,
        // which buildTable and the receiver read.
        Utils.aStations = Utils.getDB(getActivity()).getAllStations();

        climateIntelligent = new ArrayList<>();
        climateIntelligent = Mobile.getClimateIntelligent();
        
        // The flag is cleared first, so the restart happens only once. Execution still continues
        // past this block, and the table below is built after finish() and the splash start are
        // requested.
        if (Utils.isUpdatingDb) {
            Utils.isUpdatingDb = false;

            // Terminar esta actividad.
            getActivity().finish();

            // Abrir SplashScreenActivity de nuevo.
            final Intent principal = new Intent(getActivity(), SplashScreenActivity.class);
            getActivity().startActivity(principal);
        }

        if(Utils.aStations.size()<1 && climateIntelligent.size()<=0){
            empty.setVisibility(View.VISIBLE);
            scrollViewClimate.setVisibility(View.INVISIBLE);
        }else{
            scrollViewClimate.setVisibility(View.VISIBLE);
            buildTable();
            empty.setVisibility(View.INVISIBLE);
        }

        // Registered after the views it updates are found, and unregistered in onPause.
        IntentFilter filter = new IntentFilter(MyRequestReceiverStations.PROCESS_RESPONSE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new MyRequestReceiverStations();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
    }






    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    /**
     * Construye la tabla con las estaciones del clima.
     */
    private void buildTable() {
        // Removes the previous rows, so repeated calls from onResume, the receiver and
        // onTaskFinished don't stack duplicates.
        stations_list.removeAllViews();

        // counter counts rows actually added across both loops and drives the white/#F3F3F3
        // striping. With three stations, the rows get 0, 1, 2 (white, #F3F3F3, white) and the
        // first mobile gets 3 (#F3F3F3). A skipped record doesn't advance it.
        int counter = 0;
        for (int i = 0; i < Utils.aStations.size(); i++) {

            TableRow container_row = (TableRow) getLayoutInflater().inflate(R.layout.station_list_element, null);
            // A JSONException from a missing required key, or a ParseException from a bad c_time,
            // drops only this row. Color.parseColor throws IllegalArgumentException on an unknown
            // color string, and neither catch handles that.
            try {

                String str_station_info = Utils.aStations.get(i).getInfo_station();
                JSONObject json_weather = new JSONObject(str_station_info);

                TextView txt_station_name = container_row.findViewById(R.id.txt_station_name);
                TextView txt_presipitation = container_row.findViewById(R.id.txt_presipitation);
                TextView txt_wind = container_row.findViewById(R.id.txt_wind);
                TextView txt_temperature = container_row.findViewById(R.id.txt_temperature);
                TextView txt_humidity = container_row.findViewById(R.id.txt_humidity);
                TextView txt_evaporation = container_row.findViewById(R.id.txt_evaporation);
                TextView txt_date = container_row.findViewById(R.id.txt_date);


                // Nombre de la estacion.
                String station_abbreviation = Utils.aStations.get(i).getWeather_station_abbreviation();
                Spannable station_name = new SpannableString(station_abbreviation);
                station_name.setSpan(new ForegroundColorSpan(Color.BLACK), 0, station_name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                station_name.setSpan(new StyleSpan(Typeface.BOLD), 0, station_name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                txt_station_name.setText(station_name);

                // Precipitación.
                String precipitation = String.valueOf(Math.round(json_weather.getDouble("precipitation"))) + "mm";
                // Math.round rounds to the nearest whole number with halves going up, so a
                // precipitation of 2.5 shows as "3mm".
                Spannable station_precipitation = new SpannableString(precipitation);
                txt_presipitation.setText(station_precipitation);

                // Velocidad y dirección del viento.
                String wind_speed;
                // The direction is optional, because isNull is true for a missing or JSON-null key
                // and leaves the text empty. A speed of 12.4 with no direction gives "12kmh ", and
                // with "NE" gives "12kmh NE".
                double wind_speed_max = json_weather.getDouble("wind_speed_max");
                String wind_direction_text = "";
                if (!json_weather.isNull("wind_direction_text")) {
                    wind_direction_text = json_weather.getString("wind_direction_text");
                }
                wind_speed = Math.round(wind_speed_max) + "kmh " + wind_direction_text;
                Spannable wind_speed_kmh = new SpannableString(wind_speed);
                // Each colored field takes its color string from the record itself and parses it
                // with Color.parseColor.
                int wind_speed_max_color = Color.parseColor(json_weather.getString("color_wind_speed"));
                wind_speed_kmh.setSpan(new ForegroundColorSpan(wind_speed_max_color), 0, wind_speed_kmh.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                wind_speed_kmh.setSpan(new StyleSpan(Typeface.BOLD), 0, wind_speed_kmh.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                txt_wind.setText(wind_speed_kmh);


                // Temperatura.
                String temperature = Math.round((json_weather.getDouble("air_temp_avg"))) + "\u00B0";
                // An air_temp_avg of 21.6 rounds to "22" followed by the degree sign.
                Spannable temperature_celsius = new SpannableString(temperature);
                int air_temp_avg_color = Color.parseColor(json_weather.getString("color_temperature"));
                temperature_celsius.setSpan(new ForegroundColorSpan(air_temp_avg_color), 0, temperature_celsius.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                temperature_celsius.setSpan(new StyleSpan(Typeface.BOLD), 0, temperature_celsius.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                txt_temperature.setText(temperature_celsius);


                // Humedad.
                String humidity = String.valueOf(Math.round((json_weather.getDouble("relative_moisture_avg")))) + "%";
                // A relative_moisture_avg of 64.5 rounds to "65%".
                Spannable humidity_percent = new SpannableString(humidity);
                txt_humidity.setText(humidity_percent);


                // Evaporación.
                String evaporation = json_weather.getString("drop_evaporation") + "dt";
                // drop_evaporation is shown exactly as getString returns it, without rounding, so
                // 3.25 gives "3.25dt".
                Spannable evaporation_value = new SpannableString(evaporation);
                String color_drop_evaporation = json_weather.getString("color_drop_evaporation");
                int color_drop_evaporation_parsed = Color.parseColor(color_drop_evaporation);
                evaporation_value.setSpan(new ForegroundColorSpan(color_drop_evaporation_parsed), 0, evaporation_value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                evaporation_value.setSpan(new StyleSpan(Typeface.BOLD), 0, evaporation_value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                txt_evaporation.setText(evaporation_value);


                // Fecha.
                SimpleDateFormat sdfOrigen = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                // c_time is parsed with the source pattern and reprinted as day-month hour:minute,
                // dropping the year and seconds. Both formats use the default time zone, so the
                // clock time is not shifted.
                SimpleDateFormat sdfDestino = new SimpleDateFormat("dd-MM HH:mm");

                String fechaStr = sdfDestino.format(sdfOrigen.parse(json_weather.getString("c_time")));
                txt_date.setText(fechaStr);

                if (counter % 2 == 0) {
                    container_row.setBackgroundColor(Color.WHITE);
                } else {
                    container_row.setBackgroundColor(Color.parseColor("#F3F3F3"));
                }
                stations_list.addView(container_row);
                counter++;
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // Mobile rows reuse the station row layout, but take the name from the record's
        // mobile_abbreviation key and add a click handler.
        for (int i = 0; i < climateIntelligent.size(); i++) {
            TableRow container_row = (TableRow) getLayoutInflater().inflate(R.layout.station_list_element, null);

            try {
            // A final local is captured on each iteration, so each row's listener opens its own
            // mobile.
            final Mobile vehicle = climateIntelligent.get(i);

            String climateData = climateIntelligent.get(i).getClimateData();

            JSONObject json_weather = new JSONObject(climateData);

            TextView txt_station_name = container_row.findViewById(R.id.txt_station_name);
            TextView txt_presipitation = container_row.findViewById(R.id.txt_presipitation);
            TextView txt_wind = container_row.findViewById(R.id.txt_wind);
            TextView txt_temperature = container_row.findViewById(R.id.txt_temperature);
            TextView txt_humidity = container_row.findViewById(R.id.txt_humidity);
            TextView txt_evaporation = container_row.findViewById(R.id.txt_evaporation);
            TextView txt_date = container_row.findViewById(R.id.txt_date);


            // Nombre de la estacion.
            String mobile_name = json_weather.getString("mobile_abbreviation");
            Spannable station_name = new SpannableString(mobile_name);
            station_name.setSpan(new ForegroundColorSpan(Color.BLACK), 0, station_name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            station_name.setSpan(new StyleSpan(Typeface.BOLD), 0, station_name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            txt_station_name.setText(station_name);

            // Precipitación.
            String precipitation = String.valueOf(Math.round(json_weather.getDouble("precipitation"))) + "mm";
            Spannable station_precipitation = new SpannableString(precipitation);
            txt_presipitation.setText(station_precipitation);

            // Velocidad y dirección del viento.
            String wind_speed;
            double wind_speed_max = json_weather.getDouble("wind_speed_max");
            String wind_direction_text = "";
            if (!json_weather.isNull("wind_direction_text")) {
                wind_direction_text = json_weather.getString("wind_direction_text");
            }
            wind_speed = Math.round(wind_speed_max) + "kmh " + wind_direction_text;
            Spannable wind_speed_kmh = new SpannableString(wind_speed);
            int wind_speed_max_color = Color.parseColor(json_weather.getString("color_wind_speed"));
            wind_speed_kmh.setSpan(new ForegroundColorSpan(wind_speed_max_color), 0, wind_speed_kmh.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            wind_speed_kmh.setSpan(new StyleSpan(Typeface.BOLD), 0, wind_speed_kmh.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            txt_wind.setText(wind_speed_kmh);


            // Temperatura.
            String temperature = Math.round((json_weather.getDouble("air_temp_avg"))) + "\u00B0";
            Spannable temperature_celsius = new SpannableString(temperature);
            int air_temp_avg_color = Color.parseColor(json_weather.getString("color_temperature"));
            temperature_celsius.setSpan(new ForegroundColorSpan(air_temp_avg_color), 0, temperature_celsius.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            temperature_celsius.setSpan(new StyleSpan(Typeface.BOLD), 0, temperature_celsius.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            txt_temperature.setText(temperature_celsius);


            // Humedad.
            String humidity = String.valueOf(Math.round((json_weather.getDouble("relative_moisture_avg")))) + "%";
            Spannable humidity_percent = new SpannableString(humidity);
            txt_humidity.setText(humidity_percent);


            // Evaporación.
            String evaporation = json_weather.getString("drop_evaporation") + "dt";
            Spannable evaporation_value = new SpannableString(evaporation);
            String color_drop_evaporation = json_weather.getString("color_drop_evaporation");
            int color_drop_evaporation_parsed = Color.parseColor(color_drop_evaporation);
            evaporation_value.setSpan(new ForegroundColorSpan(color_drop_evaporation_parsed), 0, evaporation_value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            evaporation_value.setSpan(new StyleSpan(Typeface.BOLD), 0, evaporation_value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            txt_evaporation.setText(evaporation_value);


            // Fecha.
            SimpleDateFormat sdfOrigen = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            SimpleDateFormat sdfDestino = new SimpleDateFormat("dd-MM HH:mm");

            String fechaStr = sdfDestino.format(sdfOrigen.parse(json_weather.getString("c_time")));
            txt_date.setText(fechaStr);

            if (counter % 2 == 0) {
                container_row.setBackgroundColor(Color.WHITE);
            } else {
                container_row.setBackgroundColor(Color.parseColor("#F3F3F3"));
            }

                // Only mobile rows are clickable; station rows get no listener.
                container_row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        goToMobileInfo(vehicle);
                    }
                });

            stations_list.addView(container_row);
            counter++;
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Replaces the activity's content_frame with a MobileInfoRouteFragment built from vehicle. The
     * transaction is not added to the back stack.
     */
    private void goToMobileInfo(Mobile vehicle) {
        Fragment newFragment = new MobileInfoRouteFragment();
        MobileInfoRouteFragment mobilInfoRouteFragment = MobileInfoRouteFragment.newInstance(vehicle);

        // Insertar el fragmento en base al contenedor de la mainActivity
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, mobilInfoRouteFragment);
        transaction.commit();
    }

    /**
     * An inner, non-static class, so onReceive can reach the fragment's views and lists. It is
     * registered for PROCESS_RESPONSE only between onResume and onPause.
     */
    public class MyRequestReceiverStations extends BroadcastReceiver {

        /**
         * The action the IntentFilter in onResume matches on; a sender must use this same action.
         */
        public static final String PROCESS_RESPONSE = "com.nordenex.david.intent.action.PROCESS_RESPONSE";

        @Override
        public void onReceive(Context context, Intent intent) {

            // Unlike onTaskFinished, this reloads both the stations and the mobiles before
            // redisplaying.
            Utils.aStations = Utils.getDB(getActivity()).getAllStations();
            climateIntelligent = new ArrayList<>();
            climateIntelligent = Mobile.getClimateIntelligent();
            // Checks Utils.isUpdating, a different flag from the isUpdatingDb that onResume
            // checks. As in onResume, the table is still rebuilt after the restart is requested.
            if (Utils.isUpdating) {
                Utils.isUpdating = false;

                // Terminar esta actividad.
                getActivity().finish();

                // Abrir SplashScreenActivity de nuevo.
                final Intent principal = new Intent(getActivity(), SplashScreenActivity.class);
                getActivity().startActivity(principal);
            }
            if (Utils.aStations.size() < 1 && climateIntelligent.size() <= 0) {
                empty.setVisibility(View.VISIBLE);
                scrollViewClimate.setVisibility(View.INVISIBLE);
            } else {
                scrollViewClimate.setVisibility(View.VISIBLE);
                buildTable();
                empty.setVisibility(View.INVISIBLE);
            }
        }
    }
}
