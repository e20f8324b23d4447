/*
 * Shows the placemarks held in the shared lists on Utils as markers on a Google Map. Each icon is
 * an SVG colored according to the current Utils.placemark_type mode. onResume registers a local
 * receiver and broadcasts to it. The receiver reloads icons, farms, mobiles and placemarks from
 * the database into Utils, then calls getMapAsync, and onMapReady clears and redraws every marker
 * before recentering through centerTo. The map-type button and onTaskFinished redraw the same way.
 * The static data map links markers to placemarks for the info window. The static cameraPosition
 * keeps the user's view across redraws until onPause resets it.
 */
package com.nordenex.david.fragments;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.nordenex.david.adapters.InfoWindowAdapter;
import com.nordenex.david.agriexplorer.Main2Activity;
import com.nordenex.david.agriexplorer.R;
import com.nordenex.david.agriexplorer.SearchMapDialog;
import com.nordenex.david.agriexplorer.SplashScreenActivity;
import com.nordenex.david.models.Farm;
import com.nordenex.david.models.Icon;
import com.nordenex.david.models.MeasureMobile;
import com.nordenex.david.models.Mobile;
import com.nordenex.david.models.Placemark;
import com.nordenex.david.tasks.GetPlacemarksTask2;
import com.nordenex.david.utilities.Utils;

import java.util.HashMap;
import java.util.Map;

public class MapMainFragment extends Fragment implements OnMapReadyCallback, GetPlacemarksTask2.LoadingTaskFinishedListener, LocationListener {

    /**
     * Child map found in onCreateView. Every redraw goes through its getMapAsync, which calls back
     * onMapReady on this fragment.
     */
    SupportMapFragment mapFragment;
    private GoogleMap mMap;
    private LocationManager locationManager;
    private String provider;
    private Criteria criteria;
    /**
     * When true, the next centerTo moves to the device's last known location and ignores its
     * argument. centerTo sets it back to false afterwards.
     */
    private Boolean myPosition;
    private MyRequestReceiverMap receiver;
    private IntentFilter filter;
    LocalBroadcastManager localBroadcastManager;
    private FloatingActionButton fab_location, fab_type;
    private SharedPreferences sp;
    /**
     * Static and shared with InfoWindowAdapter and the info-window click handler. It is cleared
     * and refilled on each onMapReady, so its keys are the markers of the latest drawing only.
     */
    public static Map<Marker, Placemark> data = new HashMap<Marker, Placemark>();
    /**
     * Bounds of drawn markers, used by centerTo to fit the camera. It stays null until a drawing
     * pass with non-empty icon and placemark lists. It is kept from an earlier pass otherwise.
     */
    private LatLngBounds.Builder builder;

    /**
     * Static. Set by the camera idle listener, restored by centerTo instead of refitting the
     * bounds, and reset to null in onPause.
     */
    public static CameraPosition cameraPosition = null;

    public Spinner mob;

    public MapMainFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enables the options menu so onCreateOptionsMenu runs. Request code 2 is the one matched
        // in onRequestPermissionsResult.
        setHasOptionsMenu(true);

        // Starting false makes the first centerTo target placemarks rather than the device.
        myPosition = false;
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.map_main_fragment, container, false);

        // Preferences file holding map_type, which onMapReady reads back on each redraw.
        sp = getActivity().getSharedPreferences("Datos", Context.MODE_PRIVATE);
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.fragment);

        fab_location = (FloatingActionButton) rootView.findViewById(R.id.fab_location);
        fab_type = (FloatingActionButton) rootView.findViewById(R.id.fab_type);

        fab_type.setImageResource(android.R.drawable.ic_dialog_map);
        // Toggles the stored map type and redraws. No key stores normal, normal stores satellite,
        // and any other stored value stores normal. onMapReady defaults to satellite when the key
        // is absent, so the first tap goes from satellite to normal.
        fab_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor = sp.edit();

                if (sp.contains("map_type")) {
                    if (sp.getInt("map_type", 0) == GoogleMap.MAP_TYPE_NORMAL) {
                        editor.putInt("map_type", GoogleMap.MAP_TYPE_SATELLITE);
                        editor.apply();
                        mapFragment.getMapAsync(MapMainFragment.this);
                    }
                    else {
                        editor.putInt("map_type", GoogleMap.MAP_TYPE_NORMAL);
                        editor.apply();
                        mapFragment.getMapAsync(MapMainFragment.this);
                    }
                }
                else {
                    editor.putInt("map_type", GoogleMap.MAP_TYPE_NORMAL);
                    editor.apply();
                    mapFragment.getMapAsync(MapMainFragment.this);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // onMapReady runs again on each redraw, so old markers and their placemark entries are
        // removed first. Without this, each pass would stack duplicate markers.
        mMap.clear();
        data.clear();
        // Satellite is used until the toggle button has stored a type.
        mMap.setMapType(sp.getInt("map_type", GoogleMap.MAP_TYPE_SATELLITE));

        // The button image is reset on every redraw to match the type just applied.
        if (mMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL)
            fab_type.setImageResource(android.R.drawable.ic_menu_mapmode);
        else
            fab_type.setImageResource(android.R.drawable.ic_dialog_map);

        // The built-in toolbar and my-location button are off; fab_location handles centering on
        // the device instead.
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);

        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        criteria = new Criteria();
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        // Picks the best enabled provider under a low-power criterion. centerTo repeats this
        // lookup with the same criteria.
        provider = locationManager.getBestProvider(criteria, true);

        // Without fine location permission this asks for it with code 2. With GPS on it shows the
        // location layer, sets myPosition and calls centerTo(null), which then jumps to the last
        // known location. With GPS off it shows the settings dialog.
        fab_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            2);
                } else {
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        mMap.setMyLocationEnabled(true);
                        myPosition = true;

                        centerTo(null);
                    }
                    else
                        buildAlertMessageNoGps();
                }
            }
        });

        // Markers, the adapter and the listeners are set only when both icons and placemarks are
        // non-empty. Otherwise the map is left cleared and builder keeps its earlier value.
        if(Utils.aPlacemarks != null && Utils.mIcons != null && Utils.mIcons.size() > 0 && Utils.aPlacemarks.size() > 0) {

            // A new builder per pass, so bounds cover only this drawing.
            builder = new LatLngBounds.Builder();
            for (Placemark item : Utils.aPlacemarks) {
                LatLng posMarker = new LatLng(item.getLat(), item.getLon());
                MarkerOptions markerOptions = new MarkerOptions();

                // A placemark whose icon_id has no entry in Utils.mIcons gets no marker, no data
                // entry and no bounds point.
                Icon ic = Utils.mIcons.get(item.getIcon_id());
                if(ic == null) continue;

                Bitmap bitmap = null;
                BitmapDescriptor icon = null;
                // placemark_type picks the color source. "color_status" and "color_pseudostatus"
                // use the placemark's own colors. A value starting with a digit is a measure id
                // whose color comes from the placemark's mobile. For any other value icon stays
                // null and nothing is drawn.
                if(Utils.placemark_type.equals("color_status")) {
                    String svgstr = Utils.buildSVGStr(ic, item.getColor_status());
                    bitmap = Utils.renderToBitmap(svgstr);

                    if(bitmap != null)
                        try {
                            // Copies the bitmap with its own config, or ARGB_8888 when getConfig
                            // returns null. Only this branch catches and logs failures; a failure
                            // leaves icon null, so the placemark is skipped.
                            icon = BitmapDescriptorFactory.fromBitmap(
                                    bitmap.copy((bitmap.getConfig() != null) ?
                                            bitmap.getConfig() : Bitmap.Config.ARGB_8888, false));
                        } catch (Exception e) { Log.d("bitmap", e.getMessage()); }
                }

                if(Utils.placemark_type.equals("color_pseudostatus")) {
                    String svgstr = Utils.buildSVGStr(ic, item.getColor_pseudostatus());
                    bitmap = Utils.renderToBitmap(svgstr);

                    if(bitmap != null)
                        icon = BitmapDescriptorFactory.fromBitmap(
                                bitmap.copy((bitmap.getConfig() != null) ?
                                        bitmap.getConfig() : Bitmap.Config.ARGB_8888, false));
                }

                // The digit mode parses the whole type string as the measure id. When the mobile
                // has no such measure, mm is null and no marker is made.
                if(Character.isDigit(Utils.placemark_type.charAt(0))) {
                    Mobile mob = Utils.getDB(getActivity()).getMobileById(item.getMobile_id());
                    MeasureMobile mm = Utils.getDB(getActivity()).getMeasureByMobile(mob, Integer.parseInt(Utils.placemark_type));

                    if(mm != null) {
                        String svgstr = Utils.buildSVGStr(ic, mm.getMeasure_color());
                        bitmap = Utils.renderToBitmap(svgstr);

                        if(bitmap != null)
                            icon = BitmapDescriptorFactory.fromBitmap(
                                    bitmap.copy((bitmap.getConfig() != null) ?
                                            bitmap.getConfig() : Bitmap.Config.ARGB_8888, false));
                    }
                }

                // Only placemarks that got an icon become markers, so data and builder hold only
                // drawn markers.
                if(icon != null) {
                    markerOptions.position(posMarker).title(item.getTitle()).icon(icon);

                    Marker m = mMap.addMarker(markerOptions);

                    if(bitmap == null)
                        m.setAnchor(0, 0);
                    else
                        m.setAnchor(ic.getAnchor(bitmap).first, ic.getAnchor(bitmap).second);

                    // Turns the marker to the placemark's heading.
                    m.setRotation((float) item.getHeading());

                    builder.include(m.getPosition());
                    data.put(m, item);
                }
            }

            // The adapter receives the same static map, so it sees the entries just filled. A new
            // adapter replaces the old one on each pass.
            mMap.setInfoWindowAdapter(
                    new InfoWindowAdapter(getActivity(), data, getActivity().getLayoutInflater().inflate(R.layout.info_window, null))
            );

            // Every drawn marker was put in data, so the lookup finds its placemark. The
            // placemark's mobile is shown in MobileInfoRouteFragment inside content_frame, and
            // this fragment is detached in a second transaction.
            mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(final Marker marker) {
                    MobileInfoRouteFragment mirf = MobileInfoRouteFragment.newInstance(Utils.getDB(getActivity()).getMobileById(data.get(marker).getMobile_id()));
                    getFragmentManager().beginTransaction().replace(R.id.content_frame, mirf).commit();
                    getFragmentManager().beginTransaction().detach(MapMainFragment.this).commit();
                }
            });

            // Saving the camera on idle lets the next redraw, such as after a broadcast or a
            // map-type toggle, restore the user's pan and zoom instead of refitting.
            mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                @Override
                public void onCameraIdle() {
                    cameraPosition = mMap.getCameraPosition();
                }
            });
        }

        // Both targets clear myPosition first, so a pending jump to the device is dropped. If both
        // are set, the farm is moved to last and wins.
        if(Utils.mobile_to_center != null) {
            myPosition = false;
            centerTo(Utils.mobile_to_center);
        }

        if(Utils.farm_to_center != null) {
            myPosition = false;
            centerTo(Utils.farm_to_center);
        }

        // With no target, centerTo(null) restores the saved camera, fits the marker bounds, or
        // goes to the device when myPosition is true.
        if(Utils.farm_to_center == null)
            if(Utils.mobile_to_center == null)
                centerTo(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 2 comes from onCreate and the location button. It goes on if either fine or coarse
        // permission is granted, then centers on the device only when GPS is on.
        switch (requestCode) {
            case 2:
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Location permission was denied
                    return;
                }
                mMap.setMyLocationEnabled(true);
                if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    myPosition = true;
                    centerTo(null);
                }
                else {
                    buildAlertMessageNoGps();
                }
        }
    }

    /**
     * With myPosition false, null or an object whose toString equals the all_mobiles string
     * restores cameraPosition or fits builder with 200 px padding. A Mobile is centered on its
     * placemark. Any other object is cast to Farm and its box is fitted. With myPosition true the
     * argument is ignored.
     */
    public void centerTo(Object obj) {
        if(!myPosition) {
            if (obj != null) {
                if(!obj.toString().equals(getString(R.string.all_mobiles))) {
                    if (obj instanceof Mobile) {
                        Mobile sel = (Mobile) obj;
                        // Utils.mPlacemarks is keyed by mobile id, as filled by the receiver.
                        LatLng myPos = new LatLng(Utils.mPlacemarks.get(sel.getMobile_id()).getLat(), Utils.mPlacemarks.get(sel.getMobile_id()).getLon());
                        // Zoom 20 on tablets and 18 elsewhere, chosen by a boolean resource.
                        if (getResources().getBoolean(R.bool.is_tablet))
                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myPos, 20));
                        else
                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myPos, 18));
                    } else {
                        Farm farm = (Farm) obj;
                        // Farm y values are used as latitude and x values as longitude. The two
                        // opposite corners give the box, which is fitted with 100 px padding.
                        LatLng pos1 = new LatLng(farm.getY_max(), farm.getX_max());
                        LatLng pos2 = new LatLng(farm.getY_min(), farm.getX_min());

                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        builder.include(pos1);
                        builder.include(pos2);
                        LatLngBounds bounds = builder.build();
                        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
                    }
                }
                else {
                    // IllegalStateException comes from builder.build() when no marker was drawn,
                    // or from bounds-with-padding before the map is laid out. Either way the
                    // camera is left as is.
                    if (builder != null)
                        try {
                            if (cameraPosition != null)
                                mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                            else
                                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 200));
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                }
            } else {
                if (builder != null)
                    try {
                        if (cameraPosition != null)
                            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                        else
                            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 200));
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
            }
        }
        else {
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                // Missing permissions are not handled here
            }

            // getLastKnownLocation returns null when the provider has no fix. The camera then
            // stays put, but the flag is still cleared below.
            Location location = locationManager.getLastKnownLocation(locationManager.getBestProvider(criteria, true));

            if(location != null) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(),
                        location.getLongitude()), 20));
            }

            // Cleared after every device jump, so later calls go back to placemark targets.
            myPosition = false;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The search item handled below opens SearchMapDialog as an activity.
        inflater.inflate(R.menu.menu_map, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_search:
                startActivity(new Intent(getActivity(), SearchMapDialog.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dropping the saved camera makes the next resume fit all markers again.
        cameraPosition = null;

        if (locationManager != null) {
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                // Missing permissions are not handled here
            }
            // Detaches this fragment as a location listener.
            locationManager.removeUpdates(this);
        }

        // onResume registers a new receiver each time. Unregistering here keeps one registered per
        // resume.
        if (receiver != null)
            localBroadcastManager.unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The dialog is shown on each resume while need_app_update is true. Only the continue
        // button writes it back to false after opening the app rating.
        final SharedPreferences sp = getActivity().getSharedPreferences("Datos", Context.MODE_PRIVATE);

        if (sp.contains("need_app_update"))
            if (sp.getBoolean("need_app_update", false)) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setTitle(R.string.title_alert_warning);
                dialog.setMessage(R.string.update_app);
                dialog.setPositiveButton(R.string.continue_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Utils.openAppRating(getActivity());
                        SharedPreferences.Editor edit = sp.edit();
                        edit.putBoolean("need_app_update", false);
                        edit.apply();
                    }
                });
                dialog.create().show();
            }

        ((Main2Activity)getActivity()).checkLastUpdate();
        ((Main2Activity)getActivity()).checkFCMToken();

        // The receiver is registered before the broadcast below, so it catches this fragment's own
        // broadcast. LocalBroadcastManager delivers it after onResume returns, and the reload and
        // redraw then run.
        receiver = new MyRequestReceiverMap();
        localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        filter = new IntentFilter(MyRequestReceiverMap.PROCESS_RESPONSE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.registerReceiver(receiver, filter);

        Intent intent = new Intent();
        intent.setAction(MyRequestReceiverMap.PROCESS_RESPONSE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setClassName("com.nordenex.david.fragments", "MyRequestReceiverMap");
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Shows the location layer when a provider turns on.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            // Missing permissions are not handled here
        }
        mMap.setMyLocationEnabled(true);

        // Replaces the fab_location listener with one that selects spinner position
        // Utils.aMobiles.size() and sets myPosition without calling centerTo. The jump happens on
        // the next centerTo, and the next onMapReady installs its own listener again.
        fab_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    mob.setSelection(Utils.aMobiles.size());
                    myPosition = true;
                }
                else
                    buildAlertMessageNoGps();
            }
        });
    }

    @Override
    public void onTaskFinished(MenuItem item) {
        // Redraws the map from the current Utils lists when the task reports it is done.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onProviderDisabled(String provider) {
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            // Missing permissions are not handled here
        }
        // Hides the location layer when a provider turns off.
        mMap.setMyLocationEnabled(false);
    }

    private void buildAlertMessageNoGps() {
        // The dialog can't be dismissed by back or outside taps. Yes opens the system location
        // settings, and No closes it.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.AlertMessageNoGps_message))
                .setCancelable(false)
                .setPositiveButton(R.string.AlertMessageNoGps_button_yes, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.AlertMessageNoGps_button_no, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();

        builder.setCancelable(false);
        alert.show();
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    /**
     * Reloads in this order: icons, farms, the update restart check, mobiles and placemarks for
     * the current mode, the mobile-id index, and finally a redraw through getMapAsync.
     */
    public class MyRequestReceiverMap extends BroadcastReceiver {

        public static final String PROCESS_RESPONSE = "com.nordenex.david.intent.action.PROCESS_RESPONSE";

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("MapReceiver", "Hola Map Receiver");

            // last_status is set once, from the mode current at the first broadcast.
            if(Utils.last_status == null) Utils.last_status = Utils.placemark_type;

            Utils.mIcons = Utils.getDB(getActivity()).getAllIcons();
            Utils.aFarms = Utils.getDB(getActivity()).getAllFarms();

            // When a database update is flagged, the flag is cleared and the activity is replaced
            // by the splash screen. The rest of this method still runs afterwards.
            if(Utils.isUpdatingDb) {
                Utils.isUpdatingDb = false;
                getActivity().finish();
                Intent i = new Intent(getActivity(), SplashScreenActivity.class);
                getActivity().startActivity(i);
            }

            // Both color modes load every placemark and mobile. The digit mode loads only those
            // for that measure id. Any other mode keeps the lists from earlier loads.
            if(Utils.placemark_type.equals("color_status") || Utils.placemark_type.equals("color_pseudostatus")) {
                Utils.aPlacemarks = Utils.getDB(getActivity()).getAllPlacemarks();
                Utils.aMobiles = Utils.getDB(getActivity()).getAllMobiles();
            }

            if(Character.isDigit(Utils.placemark_type.charAt(0))) {
                Utils.aMobiles = Utils.getDB(getActivity()).getMobilesByMeasure(Integer.parseInt(Utils.placemark_type));
                Utils.aPlacemarks = Utils.getDB(getActivity()).getPlacemarksByStatus(Integer.parseInt(Utils.placemark_type));
            }

            // The index is created once and only added to, so entries from earlier loads stay.
            // When two placemarks share a mobile id, the later one in the list replaces the
            // earlier.
            if(Utils.mPlacemarks == null) Utils.mPlacemarks = new HashMap<>();
            for(Placemark plm : Utils.aPlacemarks) { Utils.mPlacemarks.put(plm.getMobile_id(), plm); }

            mapFragment.getMapAsync(MapMainFragment.this);
        }
    }
}
