/*
 * Supplies Farm names to a spinner, drawing the closed item and the drop-down entries from the
 * platform's simple spinner layouts with white text. The list passed to the constructor is the
 * single source for the count, the items and the names, and each position doubles as its item id.
 */
package com.nordenex.david.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.nordenex.david.agriexplorer.R;
import com.nordenex.david.models.Farm;

import java.util.ArrayList;

public class FarmsListAdapter extends ArrayAdapter implements SpinnerAdapter
{
    private Activity activity;
    private ArrayList<Farm> aFarm;

    public FarmsListAdapter(Activity activity, ArrayList<Farm> aFarm)
    {
        super(activity, R.layout.mobile_list_element, aFarm);
        this.activity = activity;
        this.aFarm = aFarm;
    }

    public int getCount() {
        return aFarm.size();
    }

    public Object getItem(int position) {
        return aFarm.get(position);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = activity.getLayoutInflater();
        View rowView = new View(activity);
        // A position past the end of the list yields an empty placeholder View instead of
        // throwing.
        if(position<aFarm.size())
        {
            final Farm farm = aFarm.get(position);
            // The name goes into the platform's text1 view inside simple_spinner_item.
            rowView = inflater.inflate(android.R.layout.simple_spinner_item, null);
            TextView spinnerText =(TextView)rowView.findViewById(android.R.id.text1);
            spinnerText.setTextColor(Color.WHITE);
            spinnerText.setText(farm.getName());
        }

        return rowView;
    }

    /**
     * Drop-down entries show white text on a dark gray background. The position is read from the
     * list without a range check here, so it must lie inside the list.
     */
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        View rowView = new View(activity);
        rowView = activity.getLayoutInflater().inflate(android.R.layout.simple_spinner_dropdown_item, null, true);
        TextView spinnerText =(TextView)rowView.findViewById(android.R.id.text1);
        spinnerText.setText(aFarm.get(position).getName());
        spinnerText.setTextColor(Color.WHITE);
        spinnerText.setBackgroundColor(Color.parseColor("#393939"));
        return rowView;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

}
