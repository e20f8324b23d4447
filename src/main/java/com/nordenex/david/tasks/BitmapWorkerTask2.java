/*
 * Sends a set of icon names to the server as a JSON array by POST, parses the JSON array of icon
 * records it returns, and saves each one as an Icon through the database helper after rebuilding
 * its path with Utils.buildSVGStr in black. All network and database work is blocking and runs on
 * the caller's thread, and failures are swallowed, so callers only ever see true. A private helper
 * turns pixels of one colour transparent in the top part of a bitmap and doubles its size.
 */
package com.nordenex.david.tasks;

import android.content.Context;
import android.graphics.Bitmap;

import com.nordenex.david.database.DataBase;
import com.nordenex.david.models.Icon;
import com.nordenex.david.utilities.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BitmapWorkerTask2 {

    private Context activity;
    public static List<String> icons_not_found = new ArrayList<>();

    public BitmapWorkerTask2(Context activity) {
        this.activity = activity;

    }

    public Boolean doInBackground(ArrayList<String> names) {
        DataBase db = Utils.getDB(activity);

        // Keying the map by name collapses duplicate names, so each icon is requested once; the
        // values come out in hash order, not input order.
        HashMap<String, String> resources = new HashMap<>();
        //validar que todos los iconos sean diferentes
        for (String icon_name : names) {
            resources.put(icon_name, icon_name);
        }

        // Replaced with a fresh empty list on every call, and no code in this class adds to it.
        icons_not_found = new ArrayList<>();
        if (Utils.mIcons == null) {
            Utils.mIcons = new HashMap<>();
        }
        JSONArray arrayValues = new JSONArray();
        for (String str : resources.values()) {
            arrayValues.put(str);
        }

        try {
            URL url = new URL(Utils.URL_DOMAIN + Utils.ICONS_CONTROLLER);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(10000);
            conn.setRequestProperty("Content-Type", "application/json");
            // Send data
            OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
            writer.write(arrayValues.toString());
            writer.close();
            // Recibir los datos desde el server
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            // Lines that are exactly "{}" are dropped, and the rest are joined with no separator
            // before parsing.
            String line, resultData = "";
            while ((line = in.readLine()) != null) {
                if (!line.equals("{}")) {
                    resultData += line;
                }
            }
            // Una ves terminado quis la conexion
            in.close();
            conn.disconnect();
            // An empty body makes this constructor throw JSONException, which the catch below
            // absorbs, so nothing is saved.
            JSONArray responce = new JSONArray(resultData);
            for (int i = 0; i< responce.length(); i++) {
                JSONObject obj = responce.getJSONObject(i);
                Icon icon = new Icon();
                icon.setId(obj.getInt("id"));
                icon.setName(obj.getString("name"));
                icon.setHeight((float) obj.getDouble("height"));
                icon.setWidth((float) obj.getDouble("width"));
                icon.setPath(obj.getString("path"));
                // Runs after the raw path is set, so the icon handed to buildSVGStr already
                // carries it; the built string then replaces the raw path.
                icon.setPath(Utils.buildSVGStr(icon, "#000000"));
                // Locale.ROOT keeps the lowercasing the same on every device language.
                icon.setAnchorType(obj.getString("anchor_type").toLowerCase(Locale.ROOT));
                db.saveIcon(icon);
            }

        } catch (JSONException | IOException e) {
        }
        return true;
    }

    private Bitmap eraseBG(Bitmap src, int color) {
        if (src != null) {
            // original (source) image
            int w1 = src.getWidth();
            int h1 = src.getHeight();

            int w2 = w1;

            // limit the height of tall icons
            int h2 = h1;
            // Only icons taller than wide are cut: 100x300 gives h2 = 150, while 100x150 gives h2
            // = 75, which is at most 100, so h2 becomes 100, the width.
            if(w1 < h1) {
                h2 = h1 / 2;
                if (h2 <= w1) {
                    h2 = h1 - (h1 - w1);
                }
            }
            // final (modified) image
            Bitmap dest = Bitmap.createBitmap(w2, h2, Bitmap.Config.ARGB_8888);
            // Reads only the top h2 rows with stride w1; since w2 equals w1, writing back with
            // stride w2 keeps the rows aligned.
            int[] pixels = new int[w1 * h2];
            src.getPixels(pixels, 0, w1, 0, 0, w1, h2);
            for (int i=0; i<pixels.length; i++) {
                if (pixels[i] == color) {
                    // Zero is fully transparent in ARGB_8888, so matching pixels become
                    // see-through.
                    pixels[i] = 0;
                }
            }
            dest.setPixels(pixels, 0, w2, 0, 0, w2, h2);
            // Doubles both sides without filtering, keeping hard pixel edges.
            return  Bitmap.createScaledBitmap(dest, dest.getWidth() * 2, dest.getHeight()*2, false);
        }else {
            return null;
        }
    }
}
