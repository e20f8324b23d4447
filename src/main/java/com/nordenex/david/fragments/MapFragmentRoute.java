/*
 * Shows one mobile's route on a satellite Google Map by fetching route data from the server as KML
 * and moving the camera to fit it. newInstance stores the Mobile in the arguments, onCreate
 * restores it, and onCreateView loads the "Datos" preferences and finds the nested
 * SupportMapFragment. onResume shows an update prompt when one is flagged, then requests the map.
 * When the map is ready and the shared Utils.dateChanged flag is set, onMapReady clears the flag
 * and starts GetInfoMobile with two POST requests. The task's result comes back to onTaskFinished,
 * which draws the KML layer and frames the route.
 */
package com.nordenex.david.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.kml.KmlContainer;
import com.google.maps.android.kml.KmlLayer;
import com.google.maps.android.kml.KmlPlacemark;
import com.nordenex.david.agriexplorer.Main2Activity;
import com.nordenex.david.agriexplorer.R;
import com.nordenex.david.models.Icon;
import com.nordenex.david.models.Mobile;
import com.nordenex.david.tasks.GetInfoMobile;
import com.nordenex.david.utilities.PeticionPost;
import com.nordenex.david.utilities.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.ArrayList;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * onMapReady can run several times, because getMapAsync is called both in onResume and in
 * onTaskFinished.
 */
public class MapFragmentRoute extends Fragment implements OnMapReadyCallback, GetInfoMobile.LoadingTaskFinishedListener{

    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";

    public TextView lblRouteDate;
    public SupportMapFragment mapFragment;

    private Mobile mParam1;
    /**
     * Assigned in onCreateView; onMapReady and onTaskFinished read the session id and date range
     * from it, so they rely on the view having been created first.
     */
    private SharedPreferences sp;

    /**
     * Set in onMapReady. onTaskFinished draws on it, which works because the task that calls back
     * is only started from inside onMapReady.
     */
    private GoogleMap mMap;

    public static MapFragmentRoute newInstance(Mobile mobile) {
        MapFragmentRoute fragment = new MapFragmentRoute();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PARAM1, mobile);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getParcelable(ARG_PARAM1);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.map_route_fragment, container, false);

        sp = getActivity().getSharedPreferences("Datos", Context.MODE_PRIVATE);

        // The map is nested inside this fragment's layout, so it is found through the child
        // fragment manager rather than the activity's.
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.fragment);

        return view;

    }

    @Override
    public void onResume() {
        super.onResume();

        // This local instance shadows the field but opens the same "Datos" file, and it is the
        // instance the dialog listener writes through.
        SharedPreferences sp = getActivity().getSharedPreferences("Datos", Context.MODE_PRIVATE);
        if (sp.contains("need_app_update")) {
            if (sp.getBoolean("need_app_update", false)) {
                // The prompt comes back on every resume while the flag is true. Tapping continue
                // opens the app rating page through Utils and clears the flag, and apply() writes
                // that change in the background.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.title_alert_warning).setMessage(R.string.update_app).setPositiveButton(R.string.continue_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Utils.openAppRating(getActivity());
                        SharedPreferences.Editor ed = sp.edit();
                        ed.putBoolean("need_app_update", false);
                        ed.apply();
                    }
                }).create().show();
            }
        }
        ((Main2Activity)getActivity()).checkLastUpdate();
        ((Main2Activity)getActivity()).checkFCMToken();

        // Requesting the map again on each resume makes onMapReady run again, which is where a
        // pending date change starts a fetch.
        mapFragment.getMapAsync(this);

    }

    @Override
    public void onMapReady(GoogleMap mMap) {

        this.mMap = mMap;

        try {
            // Utils.dateChanged is a shared static flag, and it is cleared before the requests are
            // sent. One date change therefore causes one fetch: if the map becomes ready twice
            // after a change, the first call sends the requests and the second skips them.
            if (Utils.dateChanged) {
                Utils.dateChanged = false;
                String lang = Utils.getLanguage();
                String version_app = Utils.getVersionApp(getActivity());
                // The first request carries session, app version and language. The second adds the
                // mobile id and the dateFrom/dateTo range. Missing preferences are sent as empty
                // strings.
                PeticionPost peticionStatus = new PeticionPost(Utils.URL_DOMAIN + Utils.PAYCHECK_CONTROLLER);
                peticionStatus.add("session_id", sp.getString("usr", ""));
                peticionStatus.add("version_app", version_app);
                peticionStatus.add("lang", lang);
                PeticionPost peticionRfid = new PeticionPost(Utils.URL_DOMAIN + Utils.MOBILE_INFO);
                peticionRfid.add("session_id", sp.getString("usr", ""));
                peticionRfid.add("mobile_id", mParam1.getMobile_id());
                peticionRfid.add("version_app", version_app);
                peticionRfid.add("lang", lang);
                peticionRfid.add("date_to", sp.getString("dateTo", ""));
                peticionRfid.add("date_from", sp.getString("dateFrom", ""));

                // Both requests go to a single task, which reports back through this fragment's
                // onTaskFinished.
                new GetInfoMobile(getActivity(), null, this).execute(peticionStatus, peticionRfid);
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The satellite map type is applied every time the map becomes ready, whether or not a
        // fetch was started.
        this.mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
    }

    @Override
    public void onTaskFinished(String result) {

        // This triggers onMapReady again, but because dateChanged was already cleared it sends no
        // new request.
        mapFragment.getMapAsync(this);
        // A null result is reported as a connection error, and an empty string as no data.
        if (result != null){
            // The map is cleared first, so the new route does not overlap overlays drawn by an
            // earlier result.
            mMap.clear();
            if (!result.equals("")){
                try {
                    if(!sp.getString("dateFrom","").equals("")){
                        lblRouteDate.setText(getString(R.string.lbl_route_date)+" "+sp.getString("dateFrom", ""));
                    }

                    ByteArrayInputStream stream;
                    KmlLayer layer ;

                    // KmlLayer reads from a stream, so the KML text is turned into UTF-8 bytes.
                    stream = new ByteArrayInputStream(result.getBytes("UTF-8"));
                    layer = new KmlLayer(mMap, stream, getActivity().getApplicationContext());

                    layer.addLayerToMap();
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();

                    // Points are collected from two levels only. Placemarks inside nested
                    // containers are read as lists of LatLng, such as route lines. Placemarks
                    // directly in a container without nested containers are read as single LatLng
                    // points.
                    for (KmlContainer container : layer.getContainers()) {
                        if (container.hasContainers()) {
                            for (KmlContainer nestedContainer : container.getContainers()) {
                                if (nestedContainer.hasPlacemarks()) {
                                    for (KmlPlacemark placemark : nestedContainer.getPlacemarks()) {
                                        ArrayList<LatLng> arrayList = (ArrayList<LatLng>) placemark.getGeometry().getGeometryObject();
                                        for (LatLng latLng : arrayList) {
                                            builder.include(latLng);
                                        }
                                    }
                                }
                            }
                        } else {
                            if (container.hasPlacemarks()) {
                                for (KmlPlacemark placemark : container.getPlacemarks()) {
                                    LatLng latLng = (LatLng)placemark.getGeometry().getGeometryObject();
                                    builder.include(latLng);
                                }
                            }
                        }
                    }

                    MarkerOptions options = new MarkerOptions();
                    Icon icon = Utils.mIcons.get(mParam1.getIcon_id());

                        // build() needs at least one included point, or it throws. The 150 is
                        // padding in pixels around the route.
                        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 150));

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                    // KML that cannot be parsed or read is reported to the user as no data.
                    Toast.makeText(getActivity(), getString(R.string.no_data), Toast.LENGTH_LONG).show();
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), getString(R.string.no_data), Toast.LENGTH_LONG).show();
                } catch (IllegalStateException e) {
                    // No point was read from the route's containers, so there is nothing to frame.
                    Toast.makeText(getActivity(), getString(R.string.no_data), Toast.LENGTH_LONG).show();
                }
            }else{
                Toast.makeText(getActivity(), getString(R.string.no_data), Toast.LENGTH_LONG).show();
            }
        } else{
            Toast.makeText(getActivity(), getString(R.string.msg_error_conection), Toast.LENGTH_LONG).show();
        }
    }
}
