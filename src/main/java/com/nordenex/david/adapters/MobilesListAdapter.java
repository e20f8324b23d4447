/*
 * Renders Mobile entries either as spinner items or as full list rows, as chosen by isSpinner.
 * Spinner mode shows the names of mobiles found in Utils.mPlacemarks and handles the "all mobiles"
 * entry according to showAll. List rows show type, name, farm, field, status and last data, plus
 * an optional measure line and an icon drawn from an SVG. The icon is colored by a measure, the
 * status or the pseudostatus, as Utils.placemark_type selects. Tapping the icon stores the mobile
 * in Utils.mobile_to_center and switches Main2Activity to the map; rows that should not appear are
 * returned as empty Views.
 */
package com.nordenex.david.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.nordenex.david.agriexplorer.Main2Activity;
import com.nordenex.david.agriexplorer.R;
import com.nordenex.david.models.MeasureMobile;
import com.nordenex.david.models.Mobile;
import com.nordenex.david.models.Placemark;
import com.nordenex.david.utilities.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class MobilesListAdapter extends ArrayAdapter implements SpinnerAdapter
{

    /**
     * Used for inflating, strings and database access, and cast to Main2Activity on icon clicks,
     * so it must be that activity whenever icons can be tapped.
     */
    private Activity activity;
    private ArrayList<Mobile> aMobile;
    private Boolean isSpinner;
    /**
     * For mobiles without a placemark in spinner mode: when true, only the R.string.all_mobiles
     * entry shows; when false, that entry is blanked and the others show.
     */
    private Boolean showAll;

    public MobilesListAdapter(Activity activity, ArrayList<Mobile> aMobile, boolean isSpinner, boolean showAll)
    {
        super(activity, R.layout.mobile_list_element, aMobile);
        this.activity = activity;
        this.aMobile = aMobile;
        this.isSpinner = isSpinner;
        this.showAll = showAll;
    }

    /**
     * The count follows the live list, so rows removed further down shrink it on the next refresh.
     */
    public int getCount() {
        return aMobile.size();
    }

    public Object getItem(int position) {
        return aMobile.get(position);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = activity.getLayoutInflater();
        View rowView = new View(activity);
        Mobile mobile;
        Placemark placemark;
        Bitmap image = null;

        // Positions past the end, which can happen after rows remove themselves below, get an
        // empty View.
        if(position<aMobile.size())
        {
            mobile = aMobile.get(position);
            // When a placemark exists, its icon id takes precedence over the mobile's own in every
            // icon lookup below.
            placemark = mobile.getPlacemark(activity);

            if(this.isSpinner)
            {
                rowView = inflater.inflate(android.R.layout.simple_spinner_item, null);
                TextView spinnerText =(TextView)rowView.findViewById(android.R.id.text1);
                spinnerText.setTextColor(Color.WHITE);

                // Mobiles present in Utils.mPlacemarks show their name, unless a numeric placemark
                // type is set and they have no measure of that type.
                if(Utils.mPlacemarks.get(mobile.getMobile_id()) !=null)
                {
                    spinnerText.setText(mobile.getMobile_name());

                    // A placemark_type starting with a digit is read as a measure type, e.g. "3"
                    // asks for the type 3 measure; parseInt throws if the rest is not numeric.
                    if(Character.isDigit(Utils.placemark_type.charAt(0)))
                    {
                        MeasureMobile measure = Utils.getDB(activity).getMeasureByMobile(mobile, Integer.parseInt(Utils.placemark_type));
                        if(measure == null)
                        {
                            // With no matching measure, the spinner item becomes an empty View.
                            rowView = new View(activity);
                        }
                    }
                }
                else
                {
                    // Worked case: with showAll true, the all-mobiles entry shows here and other
                    // mobiles without a placemark are blanked; with showAll false, the reverse
                    // holds.
                    if(mobile.getMobile_name().equals(activity.getString(R.string.all_mobiles)) && this.showAll)
                    {
                        spinnerText.setText(mobile.getMobile_name());
                    }
                    else if(!this.showAll && !mobile.getMobile_name().equals(activity.getString(R.string.all_mobiles)))
                    {
                        spinnerText.setText(mobile.getMobile_name());
                    }
                    else
                    {
                        rowView = new View(activity);
                    }
                }

            }
            else
            {
                // The "all mobiles" entry gets no list row and keeps the empty View.
                if(!mobile.getMobile_name().equals(activity.getString(R.string.all_mobiles)))
                {
                    DecimalFormat df = new DecimalFormat("0.0");

                    rowView = inflater.inflate(R.layout.mobile_list_element, null, true);
                    TextView mobile_name = (TextView)rowView.findViewById(R.id.txt_name_mobile);
                    TextView txt_field_name = (TextView)rowView.findViewById(R.id.txt_field_name);
                    TextView txt_last_transmition = (TextView)rowView.findViewById(R.id.txt_last_transmition);
                    TextView txt_last_date = (TextView)rowView.findViewById(R.id.txt_last_date);
                    final ImageButton icon = (ImageButton)rowView.findViewById(R.id.img_icon);
                    TextView txt_status = (TextView)rowView.findViewById(R.id.txt_status);
                    // The type 0 measure supplies the status text, e.g. "12.34 km" is shown as
                    // "12.3 km". It must follow the "<number> <unit>" form.
                    MeasureMobile measure = Utils.getDB(this.activity).getMeasureByMobile(mobile, 0);

                    // The header reads type then name, e.g. "Tractor T1".
                    mobile_name.setText(mobile.getMobile_type() + " " + mobile.getMobile_name());
                    mobile_name.setTextColor(Color.BLACK);
                    txt_field_name.setText(mobile.getFarm_abbr() + "  " + mobile.getField_abbr() + " " + mobile.getMobile_status());
                    txt_field_name.setTextColor(Color.BLACK);
                    txt_last_transmition.setText(mobile.getLast_data());
                    txt_last_transmition.setTextColor(Color.BLACK);
                    // Last data is shown twice: raw in txt_last_transmition, which is hidden below
                    // unless a measure line replaces it, and formatted by Utils.getDateString in
                    // txt_last_date.
                    txt_last_date.setText(Utils.getDateString(mobile.getLast_data()));
                    txt_last_date.setTextColor(Color.BLACK);
                    // Non-focusable children let the list row itself receive item clicks, since
                    // focusable views in a ListView row would take them.
                    txt_field_name.setFocusable(false);
                    txt_last_transmition.setFocusable(false);
                    txt_last_date.setFocusable(false);
                    mobile_name.setFocusable(false);
                    txt_status.setFocusable(false);
                    String[] aSplitValue;
                    double d_value;
                    // A mobile without a type 0 measure keeps an empty status text.
                    if(measure != null)
                    {
                        aSplitValue = measure.getMeasure_value().split(" ");
                        d_value = Double.parseDouble(aSplitValue[0]);
                        txt_status.setText(df.format(d_value) + " " + aSplitValue[1]);
                    }
                    txt_status.setTextColor(Color.BLACK);
                    // The measure line stays hidden unless a measure of the selected numeric type
                    // is found below.
                    txt_last_transmition.setVisibility(View.GONE);

                    // Mobiles absent from Utils.mPlacemarks get no icon button, even if an image
                    // is rendered later.
                    if(Utils.mPlacemarks.get(mobile.getMobile_id()) == null)
                    {
                        icon.setVisibility(View.GONE);
                    }

                    if(Character.isDigit(Utils.placemark_type.charAt(0)))
                    {
                        measure = Utils.getDB(activity).getMeasureByMobile(mobile, Integer.parseInt(Utils.placemark_type));
                        if(measure != null)
                        {
                            txt_last_transmition.setVisibility(View.VISIBLE);
                            // The icon takes the color of the selected measure type, e.g. with
                            // placemark_type "3", the type 3 measure's color.
                            image = Utils.renderToBitmap(Utils.buildSVGStr(Utils.mIcons.get(placemark !=null?placemark.getIcon_id():mobile.getIcon_id()), measure.getMeasure_color()));
                            aSplitValue = measure.getMeasure_value().split(" ");
                            d_value = Double.parseDouble(aSplitValue[0]);
                            // Shown as value, unit and date, e.g. "7.26 mm" becomes "7.3 mm"
                            // followed by the formatted timestamp.
                            txt_last_transmition.setText(df.format(d_value) + " " + aSplitValue[1] + " " + Utils.getDateString(measure.getMeasure_timestamp()));
                       }
                        else
                        {
                            // The mobile itself is removed from the list, its row is left blank
                            // and a refresh is requested.
                            aMobile.remove(mobile);
                            rowView = new View(activity);
                            notifyDataSetChanged();
                        }
                    }

                    // At most one of the three icon branches applies, because "color_status" and
                    // "color_pseudostatus" do not start with a digit.
                    if(Utils.placemark_type.equals("color_status"))
                    {
                        image = Utils.renderToBitmap(Utils.buildSVGStr(Utils.mIcons.get(placemark !=null?placemark.getIcon_id():mobile.getIcon_id()), mobile.getIcon_status_name()));
                        // A failed render is tried once more with the same arguments when the
                        // mobile has a placemark.
                        if(image==null && Utils.mPlacemarks.get(mobile.getMobile_id()) !=null)
                        {
                            image = Utils.renderToBitmap(Utils.buildSVGStr(Utils.mIcons.get(placemark !=null?placemark.getIcon_id():mobile.getIcon_id()), mobile.getIcon_status_name()));
                        }
                    }

                    if(Utils.placemark_type.equals("color_pseudostatus"))
                    {
                        image = Utils.renderToBitmap(Utils.buildSVGStr(Utils.mIcons.get(placemark !=null?placemark.getIcon_id():mobile.getIcon_id()), mobile.getIcon_pseudostatus_name()));
                        if(image==null && Utils.mPlacemarks.get(mobile.getMobile_id()) !=null)
                        {
                            image = Utils.renderToBitmap(Utils.buildSVGStr(Utils.mIcons.get(placemark !=null?placemark.getIcon_id():mobile.getIcon_id()), mobile.getIcon_pseudostatus_name()));
                        }
                    }

                    // With no image, including when placemark_type matches none of the three
                    // modes, the icon is hidden.
                    if(image!=null)
                    {
                        icon.setImageBitmap(image);
                        // The tag carries the mobile name, which the click handler uses to find
                        // the mobile again in aMobile.
                        icon.setTag(mobile.getMobile_name());
                        icon.setBackgroundResource(R.color.all_transparente);
                        icon.setFocusable(false);
                        icon.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // Any farm target is cleared, so only the mobile target is set
                                // when the map view is shown.
                                Utils.farm_to_center = null;
                                if(Utils.mobile_to_center==null)
                                {
                                    // If no name matches the tag, mobile_to_center keeps its
                                    // earlier value or this blank Mobile, so it is never null
                                    // here.
                                    Utils.mobile_to_center = new Mobile();
                                }

                                // The first mobile whose name equals the tag wins, so duplicate
                                // names resolve to the earliest in the list.
                                for(Mobile m: aMobile)
                                {
                                    if(m.getMobile_name().equals(v.getTag()))
                                    {
                                        Utils.mobile_to_center = m;
                                        break;
                                    }
                                }

                                ((Main2Activity) activity).displayView(R.id.nav_map, 0);

                            }
                        });
                    }
                    else
                    {
                        // Rows with no image keep only their text.
                        icon.setVisibility(View.GONE);
                    }
                }
            }
        }

        return rowView;
    }

    /**
     * Drop-down entries show mobiles that have a placemark, and the "all mobiles" entry, in white
     * on dark gray. Every other entry, and every entry while Utils.mPlacemarks is null, becomes an
     * empty View; showAll is not consulted here.
     */
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        View rowView = new View(activity);
        if(Utils.mPlacemarks != null)
        {
            if(Utils.mPlacemarks.get(aMobile.get(position).getMobile_id()) !=null)
            {
                rowView = activity.getLayoutInflater().inflate(android.R.layout.simple_spinner_dropdown_item, null, true);
                TextView spinnerText =(TextView)rowView.findViewById(android.R.id.text1);
                spinnerText.setText(aMobile.get(position).getMobile_name());
                spinnerText.setTextColor(Color.WHITE);
                spinnerText.setBackgroundColor(Color.parseColor("#393939"));
            }
            else if(aMobile.get(position).getMobile_name().equals(activity.getString(R.string.all_mobiles)))
            {
                rowView = activity.getLayoutInflater().inflate(android.R.layout.simple_spinner_dropdown_item, null, true);
                TextView spinnerText =(TextView)rowView.findViewById(android.R.id.text1);
                spinnerText.setText(aMobile.get(position).getMobile_name());
                spinnerText.setTextColor(Color.WHITE);
                spinnerText.setBackgroundColor(Color.parseColor("#393939"));
            }
        }

        return rowView;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they shift when rows remove mobiles from the list.
        return position;
    }

}
