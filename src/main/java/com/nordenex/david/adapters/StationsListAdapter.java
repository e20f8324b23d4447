/*
 * Holds Station objects for a list but draws nothing: each position yields a new empty View. The
 * count and items come from the list passed to the constructor, and ids equal positions.
 */
package com.nordenex.david.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.nordenex.david.agriexplorer.R;
import com.nordenex.david.models.Station;

import java.util.ArrayList;

public class StationsListAdapter extends ArrayAdapter
{
    private Activity activity;
    private ArrayList<Station> aStation;

    public StationsListAdapter(Activity activity, ArrayList<Station> aStation)
    {
        super(activity, R.layout.mobile_list_element, aStation);
        this.activity = activity;
        this.aStation = aStation;
    }

    public int getCount() {
        return aStation.size();
    }

    public Object getItem(int position) {
        return aStation.get(position);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // One empty View per position keeps the row count equal to the station count while showing
        // no content.
        return new View(activity);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
