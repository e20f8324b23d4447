/*
 * Builds one list row per AlertNotification from the list passed to the constructor, inflating
 * alarm_list_element on each call. Every row shows the mobile name in bold and the alert time.
 * Climate alerts, and alerts with no type, add temperature, delta T and wind readings, each bold
 * and in its own condition color, plus humidity, farm and field. Any other type shows only a
 * colored warning region in the temperature field and hides the other readings. The position
 * serves as the item id.
 */
package com.nordenex.david.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.nordenex.david.agriexplorer.R;
import com.nordenex.david.models.AlertNotification;

import java.util.ArrayList;

public class AlarmsListAdapter extends ArrayAdapter
{

    private Activity activity;
    /**
     * The same list reference is also handed to the superclass; the count and the items below are
     * read from it directly.
     */
    private ArrayList<AlertNotification> aAlarms;

    public AlarmsListAdapter(Activity activity, ArrayList<AlertNotification> aAlarmNotification)
    {
        super(activity, R.layout.mobile_list_element, aAlarmNotification);
        this.activity = activity;
        this.aAlarms = aAlarmNotification;
    }

    /**
     * The stored list's size alone decides how many rows the view asks for.
     */
    public int getCount() {
        return aAlarms.size();
    }

    public Object getItem(int position) {
        return aAlarms.get(position);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * A new row is inflated on every call and convertView is ignored, so no state from an earlier
     * row can leak into this one.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = activity.getLayoutInflater();
        View rowView = new View(activity);
        final AlertNotification alert = aAlarms.get(position);

        rowView = inflater.inflate(R.layout.alarm_list_element, null, true);
        TextView nameMobile = (TextView)rowView.findViewById(R.id.txt_name_mobile_a);
        TextView air_temp_avg = (TextView)rowView.findViewById(R.id.txt_air_temp_avg_a);
        TextView relative_moisture_avg = (TextView)rowView.findViewById(R.id.txt_relative_moisture_avg_a);
        TextView wind_speed_max = (TextView)rowView.findViewById(R.id.txt_wind_speed_max_a);
        TextView drop_evaporation = (TextView)rowView.findViewById(R.id.txt_drop_evaporation_a);
        TextView c_time = (TextView)rowView.findViewById(R.id.txt_c_time);
        TextView farm_name = (TextView)rowView.findViewById(R.id.txt_farm_name_a);
        TextView field_name = (TextView)rowView.findViewById(R.id.txt_field_name_a);

        nameMobile.setText(alert.getMobile_name());
        nameMobile.setTypeface(null, Typeface.BOLD);
        c_time.setText(alert.getC_time());

        // A missing alarm type falls into the climate branch, so only a non-null type other than
        // "climate" reaches the warning layout.
        if(alert.getAlarm_type()==null || (alert.getAlarm_type()!=null && alert.getAlarm_type().equals("climate")))
        {
            // Each reading gets a unit suffix, e.g. a temperature of 21.5 becomes "21.5°". The
            // span covers the whole string, and Color.parseColor must accept the condition color
            // (e.g. "#FF0000"), otherwise it throws IllegalArgumentException.
            SpannableString s = new SpannableString(alert.getAir_temp_avg()+"\u00B0");
            s.setSpan(new ForegroundColorSpan(Color.parseColor(alert.getTemperature_condition_color())), 0, (alert.getAir_temp_avg()+"\u00B0").length(), 0);
            // The bold span covers the same range as the color span, recomputed from the same
            // concatenation.
            s.setSpan(new StyleSpan(Typeface.BOLD), 0, (alert.getAir_temp_avg()+"\u00B0").length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            SpannableString s1 = new SpannableString(alert.getDrop_evaporation()+"dt");
            s1.setSpan(new ForegroundColorSpan(Color.parseColor(alert.getDeltat_condition_color())), 0, (alert.getDrop_evaporation()+"dt").length(), 0);
            s1.setSpan(new StyleSpan(Typeface.BOLD), 0, (alert.getDrop_evaporation()+"dt").length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            SpannableString s2 = new SpannableString(alert.getWind_speed_max()+"kmh");
            s2.setSpan(new ForegroundColorSpan(Color.parseColor(alert.getWind_speed_condition_color())), 0, (alert.getWind_speed_max()+"kmh").length(), 0);
            s2.setSpan(new StyleSpan(Typeface.BOLD), 0, (alert.getWind_speed_max()+"kmh").length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            air_temp_avg.setText(s);
            // Humidity gets a plain percent sign and keeps the default color.
            relative_moisture_avg.setText(alert.getRelative_moisture_avg()+"%");
            drop_evaporation.setText(s1);
            wind_speed_max.setText(s2);
            farm_name.setText(alert.getFarm_name());
            field_name.setText(alert.getField_name());
        }
        else
        {
            // For non-climate alerts, the warning region text takes the temperature field, and its
            // color string must parse as well.
            SpannableString s = new SpannableString(alert.getWarning_region());
            s.setSpan(new ForegroundColorSpan(Color.parseColor(alert.getWarning_region_color())), 0, (alert.getWarning_region()).length(), 0);
            s.setSpan(new StyleSpan(Typeface.BOLD), 0, (alert.getWarning_region()).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            air_temp_avg.setText(s);

            // After this, only the name, the time and the region stay visible in the row.
            relative_moisture_avg.setVisibility(View.GONE);
            drop_evaporation.setVisibility(View.GONE);
            wind_speed_max.setVisibility(View.GONE);
            farm_name.setVisibility(View.GONE);
            field_name.setVisibility(View.GONE);

        }

        return rowView;
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, so they shift when items are removed.
        return position;
    }

}
