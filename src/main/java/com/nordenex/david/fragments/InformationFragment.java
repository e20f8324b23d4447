/*
 * Shows the details of one mobile: its status, field, farm and task texts, a table of its latest
 * measure values, a climate panel read from a JSON string, and a table of RFID readings read from
 * a JSON array. newInstance packs the Mobile and a measure list into the argument Bundle, and
 * onCreate restores them into the two fields. onCreateView then builds every section from mParam1
 * in a single pass, so arguments must have been set before the view is created. Measure rows come
 * from the shared Utils.aMeasure list, with each value looked up in the DataBase for this mobile.
 * Rows in both tables alternate white and light-grey backgrounds.
 */
package com.nordenex.david.fragments;

import android.content.Context;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.nordenex.david.agriexplorer.Main2Activity;
import com.nordenex.david.agriexplorer.R;
import com.nordenex.david.database.DataBase;
import com.nordenex.david.models.MeasureMobile;
import com.nordenex.david.models.Mobile;
import com.nordenex.david.utilities.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link InformationFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class InformationFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    /**
     * Bundle keys under which newInstance stores the mobile and its measure list, and under which
     * onCreate reads them back.
     */
    private static final String ARG_PARAM2 = "param2";

    /**
     * Mobile whose details are shown, restored in onCreate; onCreateView and all three build
     * methods read it without a null check.
     */
    private Mobile mParam1;
    /**
     * Measure list restored from ARG_PARAM2 in onCreate.
     */
    private ArrayList<MeasureMobile> mParam2;

    @Override
    public void onResume() {
        super.onResume();
        // The cast runs the host activity's update and token checks on every resume, so this
        // fragment must be hosted by Main2Activity or the cast throws ClassCastException.
        SharedPreferences sp = getActivity().getSharedPreferences("Datos", Context.MODE_PRIVATE);
        if(sp.contains("need_app_update")) {
            if(sp.getBoolean("need_app_update", false)) {
            }
        }
        ((Main2Activity) getActivity()).checkLastUpdate();
        ((Main2Activity) getActivity()).checkFCMToken();
    }

    /**
     * The framework recreates fragments through this constructor and then restores the argument
     * Bundle, which is why data travels through newInstance rather than through constructor
     * parameters.
     */
    public InformationFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param mobile Parameter 1.
     * @param mMeasures Parameter 2.
     * @return A new instance of fragment InformationFragment.
     */
    public static InformationFragment newInstance(Mobile mobile, ArrayList<MeasureMobile> mMeasures) {
        InformationFragment fragment = new InformationFragment();
        Bundle args = new Bundle();
        // Both values go in as Parcelables, so they survive the fragment being destroyed and
        // recreated along with its arguments.
        args.putParcelable(ARG_PARAM1, mobile);
        args.putParcelableArrayList(ARG_PARAM2, mMeasures);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both fields stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getParcelable(ARG_PARAM1);
            mParam2 = getArguments().getParcelableArrayList(ARG_PARAM2);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_information, container, false);
        // These views come from the fragment_information layout; the five header texts are filled
        // straight from the mobile's getters.
        TableLayout tbl_measures = (TableLayout) view.findViewById(R.id.tblInfo);
        TextView txt_task_info = (TextView) view.findViewById(R.id.txt_task_info);
        TextView txt_farm_info = (TextView) view.findViewById(R.id.txt_farm_info);
        TextView txt_working = (TextView) view.findViewById(R.id.txt_working);
        TextView txt_field_info = (TextView) view.findViewById(R.id.txt_field_info);
        TextView txt_last_state_info = (TextView) view.findViewById(R.id.txt_last_state_info);
        TableLayout tbl_measures_rfid = view.findViewById(R.id.tblInfoRfid);
        LinearLayout rfid_layout = view.findViewById(R.id.rfid_layout);

        txt_working.setText(mParam1.getMobile_pseudostatus());
        txt_field_info.setText(mParam1.getField_name());
        txt_last_state_info.setText(mParam1.getMobile_status());
        txt_farm_info.setText(mParam1.getFarm_name());
        txt_task_info.setText(mParam1.getTask_name());
        // The measure table is filled before the climate and RFID sections, but each section
        // writes only to its own views, so the order does not change the result.
        buildMeasuresTable(inflater, container, tbl_measures);

        LinearLayout climate_data = (LinearLayout) view.findViewById(R.id.climate_data);
        // Climate JSON is parsed only when the string is non-null and is neither empty nor the
        // literal text "null", the form a JSON null takes once it is stored as a string.
        if(mParam1.getClimateData()!=null && !mParam1.getClimateData().equals("null") && !mParam1.getClimateData().equals("")){
            climate_data.setVisibility(View.VISIBLE);
            buildClimateTable(view);
        } else  if(mParam1.isClimate_intelligent() || mParam1.getWeather_station_id() >0 ){
            TextView txt_no_climate = (TextView) view.findViewById(R.id.no_climate);
            txt_no_climate.setVisibility(View.VISIBLE);
            ScrollView climateTable = (ScrollView) view.findViewById(R.id.scrollViewClimate);
            climateTable.setVisibility(View.GONE);
            climate_data.setVisibility(View.VISIBLE);
        }

        // Runs last; it hides rfid_layout when the RFID array is empty or cannot be parsed.
        buildRfidTable(inflater, container, tbl_measures_rfid, rfid_layout);
        return view;
    }

    /**
     * Each JSON key fills its cell only when present and not the text "null". Numeric values are
     * rounded with Math.round and given a unit suffix. Several values are drawn bold in a colour
     * read from a companion "color_*" key, which must be a string Color.parseColor accepts.
     */
    private void buildClimateTable(View view) {
        TextView txt_climate_date_celd= (TextView)  view.findViewById(R.id.climate_date_celd);
        TextView txt_climate_condition_value_celd = (TextView)  view.findViewById(R.id.climate_condition_value_celd);
        TextView txt_climate_condition_explain_celd = (TextView)  view.findViewById(R.id.climate_condition_explain_celd);
        TextView txt_air_temp_value_celd = (TextView)  view.findViewById(R.id.air_temp_value_celd);
        TextView txt_air_temp_explain_celd = (TextView)  view.findViewById(R.id.air_temp_explain_celd);

        TextView txt_relative_moisture_value_celd= (TextView)  view.findViewById(R.id.relative_moisture_value_celd);
        TextView txt_relative_moisture_explain_celd = (TextView)  view.findViewById(R.id.relative_moisture_explain_celd);
        TextView txt_wind_speed_value_celd = (TextView)  view.findViewById(R.id.wind_speed_value_celd);
        TextView txt_wind_speed_explain_celd = (TextView)  view.findViewById(R.id.wind_speed_explain_celd);

        TextView txt_wind_direction_value_celd = (TextView)  view.findViewById(R.id.wind_direction_value_celd);
        TextView txt_wind_direction_explain_celd = (TextView)  view.findViewById(R.id.wind_direction_explain_celd);
        TextView txt_drop_vaporation_value_celd= (TextView)  view.findViewById(R.id.drop_vaporation_value_celd);
        TextView txt_drop_vaporation_explain_celd = (TextView)  view.findViewById(R.id.drop_vaporation_explain_celd);

        TextView txt_drop_size_value_celd = (TextView)  view.findViewById(R.id.drop_size_value_celd);
        TextView txt_drop_size_explain_celd = (TextView)  view.findViewById(R.id.drop_size_explain_celd);
        TextView txt_presipitation_value_celd= (TextView)  view.findViewById(R.id.presipitation_value_celd);
        TextView txt_presipitation_explain_celd = (TextView)  view.findViewById(R.id.presipitation_explain_celd);

        TextView txt_thermal_inversor_value_celd = (TextView)  view.findViewById(R.id.thermal_inversor_value_celd);
        TextView txt_thermal_inversor_explain_celd = (TextView)  view.findViewById(R.id.thermal_inversor_explain_celd);

        try {
            // A JSONException from parsing or from any later get call ends the method at that
            // point: cells filled earlier keep their text, and the rest stay cleared.
            JSONObject climate = new JSONObject(mParam1.getClimateData());


            // Every cell is emptied first, so a key missing from the JSON leaves a blank cell
            // instead of the text the layout started with.
            txt_climate_date_celd.setText("");
            txt_climate_condition_value_celd.setText("");
            txt_climate_condition_explain_celd.setText("");
            txt_air_temp_value_celd.setText("");
            txt_air_temp_explain_celd.setText("");
            txt_relative_moisture_value_celd.setText("");
            txt_relative_moisture_explain_celd.setText("");
            txt_wind_speed_value_celd.setText("");
            txt_wind_speed_explain_celd.setText("");
            txt_wind_direction_value_celd.setText("");
            txt_wind_direction_explain_celd.setText("");
            txt_drop_vaporation_value_celd.setText("");
            txt_drop_vaporation_explain_celd.setText("");
            txt_drop_size_value_celd.setText("");
            txt_drop_size_explain_celd.setText("");
            txt_presipitation_value_celd.setText("");
            txt_presipitation_explain_celd.setText("");
            txt_thermal_inversor_value_celd.setText("");
            txt_thermal_inversor_explain_celd.setText("");

            //Date
            if(climate.has("c_time") && !climate.getString("c_time").equals("null") ){
                // getString returns the literal "null" for a JSON null, which is why each key is
                // checked against that text as well as with has().
                txt_climate_date_celd.setText(climate.getString("c_time"));
            }

            //Index of climate condition
            if(climate.has("climate_condition") && !climate.getString("climate_condition").equals("null") ){
                // A missing "color_climate" key throws JSONException here and stops filling the
                // remaining cells.
                Spannable spanValue = new SpannableString(climate.getString("climate_condition"));
                // The colour and bold spans both cover the whole text, from index 0 to its length.
                spanValue.setSpan(new ForegroundColorSpan(Color.parseColor(climate.getString("color_climate"))), 0, spanValue.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanValue.setSpan(new StyleSpan(Typeface.BOLD), 0, spanValue.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                txt_climate_condition_value_celd.setText(spanValue);
            }

            //Climate text
            if(climate.has("explain_condition") && !climate.getString("explain_condition").equals("null") ){
                txt_climate_condition_explain_celd.setText(climate.getString("explain_condition"));
            }

            //Air temperature
            if(climate.has("air_temp_avg") && !climate.getString("air_temp_avg").equals("null") ){
                double air_temp = climate.getDouble("air_temp_avg");
                // Math.round gives a long, so the decimals are dropped: 23.6 becomes "24°" and
                // 23.4 becomes "23°".
                Spannable spanValue = new SpannableString(Math.round(air_temp)+ "°");
                spanValue.setSpan(new ForegroundColorSpan(Color.parseColor(climate.getString("color_temperature"))), 0, spanValue.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanValue.setSpan(new StyleSpan(Typeface.BOLD), 0, spanValue.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                txt_air_temp_value_celd.setText(spanValue);
            }

            //Air temperature explanation text
            if(climate.has("explain_air_temp") && !climate.getString("explain_air_temp").equals("null") ){
                txt_air_temp_explain_celd.setText(climate.getString("explain_air_temp"));
            }

            //Relative moisture
            if(climate.has("relative_moisture_avg") && !climate.getString("relative_moisture_avg").equals("null") ){
                double relative_moisture = climate.getDouble("relative_moisture_avg");
                // Relative moisture is shown as plain rounded text with no colour span, for
                // example 61.7 becomes "62%".
                Spannable spanValue = new SpannableString(Math.round(relative_moisture)+ "%");
                txt_relative_moisture_value_celd.setText(spanValue);
            }

            //Wind speed
            if(climate.has("wind_speed_max") && !climate.getString("wind_speed_max").equals("null") ){
                double wind_speed = climate.getDouble("wind_speed_max");
                // For example a wind_speed_max of 12.4 is shown as "12kmh" in the colour from
                // color_wind_speed.
                Spannable spanValue = new SpannableString(Math.round(wind_speed)+"kmh" );
                spanValue.setSpan(new ForegroundColorSpan(Color.parseColor(climate.getString("color_wind_speed"))), 0, spanValue.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanValue.setSpan(new StyleSpan(Typeface.BOLD), 0, spanValue.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                txt_wind_speed_value_celd.setText(spanValue);
            }

            //Wind speed explanation text
            if(climate.has("explain_wind_kmh") && !climate.getString("explain_wind_kmh").equals("null") ){
                txt_wind_speed_explain_celd.setText(climate.getString("explain_wind_kmh"));
            }

            //Wind direction
            if(climate.has("wind_direction_text") && !climate.getString("wind_direction_text").equals("null") ){
                Spannable spanValue = new SpannableString(climate.getString("wind_direction_text"));
                txt_wind_direction_value_celd.setText(spanValue);
            }

            //Drop evaporation
            if(climate.has("drop_evaporation") && !climate.getString("drop_evaporation").equals("null") ){
                double drop_evaporation = climate.getDouble("drop_evaporation");
                // For example 7.5 rounds to 8 and is shown as "8dt".
                Spannable spanValue = new SpannableString(Math.round(drop_evaporation)+"dt" );
                spanValue.setSpan(new ForegroundColorSpan(Color.parseColor(climate.getString("color_drop_evaporation"))), 0, spanValue.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanValue.setSpan(new StyleSpan(Typeface.BOLD), 0, spanValue.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                txt_drop_vaporation_value_celd.setText(spanValue);
            }

            //Drop evaporation explanation text
            if(climate.has("explain_deltat") && !climate.getString("explain_deltat").equals("null") ){
                txt_drop_vaporation_explain_celd.setText(climate.getString("explain_deltat"));
            }

            //Drop size
            if(climate.has("drop_size") && !climate.getString("drop_size").equals("null") ){
                double drop_size = climate.getDouble("drop_size");
                // For example a drop_size of 250.0 is shown as "250u".
                Spannable spanValue = new SpannableString(Math.round(drop_size)+"u");
                txt_drop_size_value_celd.setText(spanValue);
            }

            //Precipitation
            if(climate.has("precipitation") && !climate.getString("precipitation").equals("null") ){
                // For example 3.6 is shown as "4mm".
                double precipitation = climate.getDouble("precipitation");
                Spannable spanValue = new SpannableString(Math.round(precipitation)+"mm");
                txt_presipitation_value_celd.setText(spanValue);
            }

            //Thermal inversion
            if(climate.has("atmospheric_stability_index_condition") && !climate.getString("atmospheric_stability_index_condition").equals("null") ){
                // The condition text is used as it is, with no rounding, and "iea" is appended
                // without a space: "3" becomes "3iea".
                Spannable spanValue = new SpannableString(climate.getString("atmospheric_stability_index_condition")+ "iea");
                spanValue.setSpan(new ForegroundColorSpan(Color.parseColor(climate.getString("color_thermal"))), 0, spanValue.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanValue.setSpan(new StyleSpan(Typeface.BOLD), 0, spanValue.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                txt_thermal_inversor_value_celd.setText(spanValue);
            }

            //Thermal inversion explanation text
            if(climate.has("explain_thermal_inversion") && !climate.getString("explain_thermal_inversion").equals("null") ){
                txt_thermal_inversor_explain_celd.setText(climate.getString("explain_thermal_inversion"));
            }

        } catch (JSONException e) {
            // JSON errors are only logged, and no message is shown to the user.
            e.printStackTrace();
        }
    }

    /**
     * Reads mParam1's RFID string as a JSON array. An empty array hides the section. Otherwise the
     * items are sorted in descending order of "type" and get one striped row each, showing type,
     * code and a formatted date.
     */
    private void buildRfidTable(LayoutInflater inflater, ViewGroup container, TableLayout tbl_measures_rfid, LinearLayout rfid_layout) {
        try {
            // Any JSONException, from this parse or from a missing key in the loop below, goes to
            // the catch, which hides the whole section even if some rows were already added.
            JSONArray ar_rfid = new JSONArray(mParam1.getRfid());
            if(ar_rfid.length()==0){
                rfid_layout.setVisibility(View.GONE);
            } else{
                rfid_layout.setVisibility(View.VISIBLE);
                // The items are copied into a List because Collections.sort cannot sort a
                // JSONArray in place.
                List<JSONObject> sorted_rfid = new ArrayList<>();
                for(int i=0; i<ar_rfid.length(); i++){
                    JSONObject json = ar_rfid.getJSONObject(i);
                    sorted_rfid.add(json);
                }
                // Descending order by "type"
                Collections.sort(sorted_rfid, new Comparator<JSONObject>() {
                    private static final String KEY_NAME = "type";

                    @Override
                    public int compare(JSONObject a, JSONObject b) {
                        // If an object has no "type", the exception is swallowed and its value
                        // stays "". Since "" sorts lowest, such items end up last in descending
                        // order; two items without a type compare equal.
                        String valA = new String();
                        String valB = new String();

                        try {
                            valA = a.getString("type");
                            valB = b.getString("type");
                        }
                        catch (JSONException e) {
                        }
                        // Negating compareTo reverses the natural order: for "Tag" against "Card",
                        // compareTo is positive, the negated value is negative, and "Tag" comes
                        // first.
                        return -valA.compareTo(valB);
                    }
                });
                for(int i=0; i<sorted_rfid.size(); i++){
                    JSONObject rfidItem = sorted_rfid.get(i);
                    View itemView = inflater.inflate(R.layout.row_info_mobile, container, false);
                    // getString throws if any of these five keys is missing, which ends the whole
                    // table through the outer catch.
                    String type  = rfidItem.getString("type");
                    String type_color  = rfidItem.getString("type_color");
                    String code = rfidItem.getString("code");
                    String code_color = rfidItem.getString("code_color");
                    String date = rfidItem.getString("date");

                    TextView txt_measure_name = (TextView) itemView.findViewById(R.id.measure_celd);
                    TextView txt_measure_value = (TextView) itemView.findViewById(R.id.value_celd);
                    TextView txt_measure_date = (TextView) itemView.findViewById(R.id.date_celd);

                    // A blank or "null" type leaves the name cell empty. Otherwise the type is
                    // shown bold in type_color when one is given, and as plain text when it is
                    // not.
                    if (type != null && !type.equals("null") && !type.trim().equals("")) {
                        if(type_color != null && !type_color.equals("null") && !type_color.trim().equals("")){
                            // type_color comes without the leading "#", so it is added here:
                            // "FF0000" becomes "#FF0000".
                            String my_color ="#"+ type_color;
                            Spannable spanValue = new SpannableString(type);
                            spanValue.setSpan(new ForegroundColorSpan(Color.parseColor(my_color)), 0, spanValue.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spanValue.setSpan(new StyleSpan(Typeface.BOLD), 0, spanValue.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            txt_measure_name.setText(spanValue);
                        } else{
                            txt_measure_name.setText(type);
                        }

                    } else {
                        txt_measure_name.setText("");
                    }

                    if (date != null && !date.equals("null") && !date.trim().equals("")) {
                        // The raw date is reformatted for display by Utils.getDateString.
                        date = Utils.getDateString(date);
                        txt_measure_date.setText(date);

                    } else {
                        txt_measure_date.setText("");
                    }
                    if (code != null && !code.equals("null") && !code.trim().equals("")) {
                        txt_measure_value.setText(code);
                    } else {
                        txt_measure_value.setText("");
                    }

                    // Every sorted item produces a row, so the position i alone gives the
                    // alternating stripe: even rows are white and odd rows are light grey.
                    if (i%2 == 0)
                    {
                        itemView.setBackgroundColor(Color.WHITE);
                    }
                    else
                    {
                        String my_color ="#F3F3F3";
                        itemView.setBackgroundColor(Color.parseColor(my_color));
                    }

                    tbl_measures_rfid.addView(itemView);
                }
            }
        } catch (JSONException e) {
            rfid_layout.setVisibility(View.GONE);
        }
    }


    /**
     * Walks the shared Utils.aMeasure list and looks up this mobile's value for each measure in
     * the database. A row is added only when a record exists and its value is neither blank nor
     * "null", so measures without data leave no row.
     */
    private void buildMeasuresTable(LayoutInflater inflater, ViewGroup container, TableLayout tbl_measures) {

        DataBase db = Utils.getDB(getActivity());

        // c counts only the rows that were actually added, so the stripes keep alternating when
        // measures are skipped. If measures 0 and 2 have values and measure 1 has none, the rows
        // get c=0 (white) and c=1 (grey).
        int c =0;
        // Measures
        for (int i = 0; i < Utils.aMeasure.size(); i++) {
            View itemView = inflater.inflate(R.layout.row_info_mobile, container, false);
            TextView txt_measure = (TextView) itemView.findViewById(R.id.measure_celd);

            if (Utils.aMeasure.get(i) != null)
                txt_measure.setText(Utils.aMeasure.get(i).getName());


            // One database query per measure, keyed by this mobile and the measure's id.
            MeasureMobile my_map_meassure = db.getMeasureByMobile(mParam1, Utils.aMeasure.get(i).getId());

            if(my_map_meassure != null) {

                // A blank or "null" value skips the row, and the view inflated for it is never
                // added.
                if (my_map_meassure.getMeasure_value().trim().equals("") || my_map_meassure.getMeasure_value().trim().equals("null")) {
                } else {
                    TextView txt_measure_value = (TextView) itemView.findViewById(R.id.value_celd);
                    String my_value = my_map_meassure.getMeasure_value();
                    DecimalFormat df = new DecimalFormat("0.0");
                    // The stored value must look like "<number> <unit>": the first token is
                    // parsed, and the second is appended after reformatting. For example "12.36
                    // kPa" becomes "12.4 kPa". DecimalFormat follows the default locale, so a
                    // comma locale shows "12,4 kPa".
                    double formateado = Double.parseDouble(my_value.split(" ")[0]);

                    Spannable spanValue = new SpannableString(df.format(formateado) + " " + my_value.split(" ")[1]);
                    // The measure colour must be a string Color.parseColor accepts. my_color is
                    // reused further down for the grey stripe.
                    String my_color = my_map_meassure.getMeasure_color();
                    spanValue.setSpan(new ForegroundColorSpan(Color.parseColor(my_color)), 0, spanValue.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spanValue.setSpan(new StyleSpan(Typeface.BOLD), 0, spanValue.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    txt_measure_value.setText(spanValue);

                    TextView txt_measure_date = (TextView) itemView.findViewById(R.id.date_celd);
                    // The measure's timestamp is formatted by Utils.getDateString before it is
                    // shown in the date cell.
                    String my_date = Utils.getDateString(my_map_meassure.getMeasure_timestamp());
                    txt_measure_date.setText(my_date);

                    if (c%2 == 0)
                    {
                        itemView.setBackgroundColor(Color.WHITE);
                    }
                    else
                    {
                        my_color ="#F3F3F3";
                        itemView.setBackgroundColor(Color.parseColor(my_color));
                    }

                    tbl_measures.addView(itemView);
                    c++;
                }

            }


        }
    }
}
