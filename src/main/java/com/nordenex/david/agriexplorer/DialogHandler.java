/*
 * Builds the date-range dialog from a layout with two DatePickers and fills the pickers from the
 * saved range. On OK it turns each picker back into a yyyy-MM-dd string through the Calendar-based
 * helpers setDate and getDate. Both directions share one SimpleDateFormat, so the form that is
 * written is the form read next time. The mapFragmentRoute field must be set before OK is pressed,
 * because the positive button uses it.
 */
package com.nordenex.david.agriexplorer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import com.nordenex.david.fragments.MapFragmentRoute;
import com.nordenex.david.utilities.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Lets the user pick the route's date range. On OK the range goes to "dateFrom" and "dateTo" in
 * "Datos" as yyyy-MM-dd (the form Mobile.getLastDate gives), Utils.dateChanged is set and the
 * route map is asked again, so MapFragmentRoute.onMapReady requests the route for that range.
 */
public class DialogHandler extends DialogFragment {

    /** Set by MobileInfoRouteFragment: the route page whose map is asked again. */
    public MapFragmentRoute mapFragmentRoute;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final SharedPreferences sp = getActivity().getSharedPreferences("Datos", Context.MODE_PRIVATE);
        // A fixed locale keeps the digits and separators the same in every device language, so a
        // stored value always parses back.
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_date_range, null);
        final DatePicker dateFrom = (DatePicker) view.findViewById(R.id.date_from);
        final DatePicker dateTo = (DatePicker) view.findViewById(R.id.date_to);

        // The pickers start on the stored range, or on today when none is stored.
        setDate(dateFrom, sp.getString("dateFrom", ""), format);
        setDate(dateTo, sp.getString("dateTo", ""), format);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.title_date_range)
                .setView(view)
                .setPositiveButton(R.string.btn_ok_alert_logout, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String from = getDate(dateFrom, format);
                        final String to = getDate(dateTo, format);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("dateFrom", from);
                        editor.putString("dateTo", to);
                        // apply writes to disk later, but the in-memory values change at once, so
                        // the map request below already reads the new range.
                        editor.apply();

                        Utils.dateChanged = true;
                        // The range is saved and the flag is set before this call, so the map
                        // callback finds both; a null mapFragmentRoute throws here.
                        mapFragmentRoute.mapFragment.getMapAsync(mapFragmentRoute);
                    }
                })
                .setNegativeButton(R.string.btn_cancel_alert_logout, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing is stored, so the saved range and the flag stay as they were.
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }

    /**
     * Starts from today and moves to the stored day only if it parses; an unparseable value is
     * logged and the picker shows today. Calendar.MONTH is zero-based like DatePicker's month, so
     * March is 2 on both sides.
     */
    private static void setDate(DatePicker picker, String date, SimpleDateFormat format) {
        Calendar calendar = Calendar.getInstance();
        if (!date.equals("")) {
            try {
                calendar.setTime(format.parse(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        picker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    private static String getDate(DatePicker picker, SimpleDateFormat format) {
        Calendar calendar = Calendar.getInstance();
        // Clearing drops the current time of day, so the Date is midnight of the picked day; the
        // picker's zero-based month 0 comes out as 01 in the string.
        calendar.clear();
        calendar.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
        return format.format(calendar.getTime());
    }
}
