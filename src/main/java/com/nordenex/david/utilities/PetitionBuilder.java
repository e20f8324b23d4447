/*
 * Prepares six POST requests for a data refresh, in a fixed order: paycheck status, mobiles,
 * placemarks, station info, farms and icons. Each one targets URL_DOMAIN joined to its controller
 * name and carries the stored session, the app version and the language. Only the placemarks
 * request also sends the marker type. The requests are built here but not sent, so callers that
 * match replies by position depend on this order.
 */
package com.nordenex.david.utilities;

import android.content.SharedPreferences;

import java.net.MalformedURLException;

import org.json.JSONException;

public class PetitionBuilder {

    public static PeticionPost[] build(SharedPreferences sp, String version_app, String lang) throws MalformedURLException, JSONException {

        PeticionPost check_paycheck = new PeticionPost(Utils.URL_DOMAIN + Utils.PAYCHECK_CONTROLLER);
        // When no "usr" entry is stored, the session_id sent is an empty string rather than being
        // left out.
        check_paycheck.add("session_id", sp.getString("usr", ""));
        check_paycheck.add("version_app", version_app);
        check_paycheck.add("lang", lang);

        PeticionPost o_mobiles = new PeticionPost(Utils.URL_DOMAIN + Utils.MOBILES_CONTROLLER);
        o_mobiles.add("session_id", sp.getString("usr", ""));
        o_mobiles.add("version_app", version_app);
        o_mobiles.add("lang", lang);

        PeticionPost o_placemarks = new PeticionPost(Utils.URL_DOMAIN + Utils.PLACEMARKS_CONTROLLER);
        o_placemarks.add("session_id", sp.getString("usr", ""));
        // Utils.placemark_type is read when the request is built, so changing it afterwards does
        // not affect this request.
        o_placemarks.add("placemark_type", Utils.placemark_type);
        o_placemarks.add("version_app", version_app);
        o_placemarks.add("lang", lang);

        PeticionPost o_stations = new PeticionPost(Utils.URL_DOMAIN + Utils.STATION_INFO);
        o_stations.add("session_id", sp.getString("usr", ""));
        o_stations.add("version_app", version_app);
        o_stations.add("lang", lang);

        PeticionPost o_farms = new PeticionPost(Utils.URL_DOMAIN + Utils.FARMS_CONTROLLER);
        o_farms.add("session_id", sp.getString("usr", ""));
        o_farms.add("version_app", version_app);
        o_farms.add("lang", lang);

        PeticionPost o_icons = new PeticionPost(Utils.URL_DOMAIN + Utils.ICONS_CONTROLLER);
        o_icons.add("session_id", sp.getString("usr", ""));
        o_icons.add("version_app", version_app);
        o_icons.add("lang", lang);


        // Index 0 is the paycheck check and index 5 the icons request.
        return new PeticionPost[]{check_paycheck, o_mobiles, o_placemarks, o_stations, o_farms, o_icons};
    }

}
