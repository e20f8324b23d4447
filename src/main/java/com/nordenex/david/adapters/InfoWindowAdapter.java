/*
 * Fills the map marker info window with details of the mobile linked to the tapped marker. The
 * marker is looked up in the shared marker-to-Placemark map, and the mobile is loaded from the
 * database by the placemark's mobile id. Its name, farm, status and each stored measure are then
 * written into one shared view. getInfoWindow returns null, so the map keeps its default frame and
 * takes the body from getInfoContents.
 */
package com.nordenex.david.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.nordenex.david.agriexplorer.R;
import com.nordenex.david.database.DataBase;
import com.nordenex.david.models.MeasureMobile;
import com.nordenex.david.models.Mobile;
import com.nordenex.david.models.Placemark;
import com.nordenex.david.utilities.Utils;

import java.text.DecimalFormat;
import java.util.Map;

public class InfoWindowAdapter implements GoogleMap.InfoWindowAdapter
{
    private DataBase db;
    /**
     * Static, as is the view below, so building another adapter swaps the map and view for every
     * instance.
     */
    private static Map<Marker, Placemark> data;
    private static View v;
    private Activity activity;

    public InfoWindowAdapter(Activity activity, Map<Marker, Placemark> data, View v)
    {
        InfoWindowAdapter.data = data;
        InfoWindowAdapter.v = v;
        this .activity = activity;
    }

    @Override
    public View getInfoWindow(Marker marker)
    {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker)
    {

        // A marker missing from the map gets null, which lets the map fall back to its default
        // contents.
        Placemark placemark = data.get(marker);
        if (placemark != null)
        {
            TextView txt_mobile = (TextView)v.findViewById(R.id.txt_mobile);
            TextView txt_farm = (TextView)v.findViewById(R.id.txt_farm);
            TextView txt_status = (TextView)v.findViewById(R.id.txt_status);
            LinearLayout txt_measures = (LinearLayout)v.findViewById(R.id.txt_measures);
            // The same view serves every marker, so texts and measure rows from the previous
            // marker are cleared first.
            txt_mobile.setText("");
            txt_farm.setText("");
            txt_status.setText("");
            txt_measures.removeAllViews();
            this .db = Utils.getDB(this .activity);
            // If no mobile has this id, the view is returned with its fields just cleared.
            Mobile mobile = this .db.getMobileById(String.valueOf(placemark.getMobile_id()));

            if(mobile!=null)
            {
                txt_mobile.setText(mobile.getMobile_name() + " " + mobile.getMobile_type());
                txt_farm.setText(mobile.getFarm_abbr() + " " + mobile.getField_abbr());
                txt_status.setText(mobile.getTask_name() + " " + mobile.getMobile_status());

                for (MeasureMobile measure : db.getMeasureByMobile(mobile))
                {
                    TextView txt_measure = new TextView(this.activity);
                    DecimalFormat df = new DecimalFormat("0.0");
                    // Measure values must have the form "<number> <unit>", e.g. "23.456 C" gives
                    // 23.5 and "C". A value with no space makes aSplitValue[1] throw.
                    String[] aSplitValue = measure.getMeasure_value().split(" ");
                    double d_value = Double.parseDouble(aSplitValue[0]);
                    // Type 0 measures are shown plain; other types also get a range name and a
                    // colored span.
                    if(measure.getMeasure_type()==0)
                    {
                        txt_measure.setText(df.format(d_value) + " " + aSplitValue[1] + " " + Utils.getDateString(measure.getMeasure_timestamp()));
                    }
                    else
                    {
                        String range_name = measure.getMeasure_range();
                        // A range of "@ " counts as no range.
                        if(range_name.equals("@ ")) { range_name = ""; }

                        String measure_text = df.format(d_value) + " " + aSplitValue[1] + " " + range_name + " " + Utils.getDateString(measure.getMeasure_timestamp());
                        Spannable WordtoSpan = new SpannableString(measure_text);
                        String color = measure.getMeasure_color();
                        // The color covers the range name when there is one, otherwise the
                        // formatted value with its unit. For example, for value "23.5 C" and range
                        // "High", only "High" is colored; with no range, "23.5 C" is colored.
                        // indexOf takes the first occurrence.
                        WordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor(color)), range_name.equals("") ? measure_text.indexOf(df.format(d_value) + " " + aSplitValue[1]) : measure_text.indexOf(range_name), range_name.equals("") ? measure_text.indexOf(df.format(d_value) + " " + aSplitValue[1])+(df.format(d_value) + " " + aSplitValue[1]).length() : measure_text.indexOf(range_name) + range_name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        txt_measure.setText(WordtoSpan);
                    }

                    txt_measures.addView(txt_measure);
               }
            }
            // The same view is returned for every marker and refilled each time.
            return v;

        }
        return null;
    }
}
