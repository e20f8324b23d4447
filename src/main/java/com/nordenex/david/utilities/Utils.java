/*
 * Holds app-wide static state and helpers. The state covers the server base URL (overridable
 * through the system property agex.url_domain) and its endpoint names, the model lists and flags
 * shared between screens, and a lazily created lock and database. The helpers cover the app
 * version, the language, relative date display and opening the store page. For marker icons,
 * buildSVGStr makes a one-path SVG from an Icon, changeSvgColor recolours such markup, and
 * renderToBitmap rasterises it. Apart from getMutex, none of this state is synchronized.
 */
package com.nordenex.david.utilities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.nordenex.david.agriexplorer.R;
import com.nordenex.david.database.DataBase;
import com.nordenex.david.models.AlertNotification;
import com.nordenex.david.models.Farm;
import com.nordenex.david.models.Icon;
import com.nordenex.david.models.Measure;
import com.nordenex.david.models.Mobile;
import com.nordenex.david.models.Placemark;
import com.nordenex.david.models.Station;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Utils {

    /**
     * The property is read once, when the class loads; setting it later has no effect.
     */
    public static final String URL_DOMAIN = System.getProperty("agex.url_domain", "https://s.service.example/index.php/api/rest/");
    public static final String PAYCHECK_CONTROLLER = "get_paycheck_status";
    public static final String MOBILES_CONTROLLER = "get_mobiles";
    public static final String PLACEMARKS_CONTROLLER = "get_placemarks";
    public static final String STATION_INFO = "get_station_info_new";
    public static final String FARMS_CONTROLLER = "get_farms";
    public static final String LOGIN_CONTROLLER = "login";
    public static final String LOGOUT_CONTROLLER = "logout";
    public static final String MOBILE_INFO = "get_mobile_route";
    public static final String ICONS_CONTROLLER = "get_icons";
    public static final String UPDATE_FCM = "update_fcm";

    /**
     * These public static fields are shared by the whole app and guard nothing themselves. Any
     * coordination has to go through getMutex.
     */
    public static Farm farm_to_center;
    public static Mobile mobile_to_center;
    public static int last_view = R.id.nav_map;
    public static String placemark_type = "color_status";
    public static ArrayList<Station> aStations;
    public static ArrayList<Placemark> aPlacemarks;
    public static ArrayList<Farm> aFarms;
    public static ArrayList<Mobile> aMobiles;
    public static Boolean alertShown = false;
    public static Boolean isLogout = false;
    public static Boolean isUpdating = false;
    public static Boolean dateChanged = false;
    public static boolean isUpdatingDb = false;
    public static HashMap<Integer, Icon> mIcons;
    /**
     * Only notifications starts as an empty list. The other lists and maps stay null until
     * something assigns them.
     */
    public static ArrayList<AlertNotification> notifications = new ArrayList<>();
    public static ArrayList<Measure> aMeasure;
    public static HashMap<String, Placemark> mPlacemarks;
    public static ReentrantLock mutex;
    private static DataBase current;
    private static DataBase db;

    public static String last_status;

    /**
     * synchronized so that threads racing on the first call all receive the same lock.
     */
    public static synchronized ReentrantLock getMutex() {
        if (mutex == null) {
            mutex = new ReentrantLock();
        }
        return mutex;
    }

    /**
     * Not synchronized. The first DataBase obtained is cached, and the context passed on later
     * calls is ignored.
     */
    public static DataBase getDB(Context activity) {
        if (db == null) {
            db = DataBase.getCurrent(activity);
        }
        return db;
    }

    public static long difDates(long v_date1, long v_date2) {
        // Truncates to whole minutes before taking the absolute value, then keeps the remainder
        // mod 60. For example, 3,900,000 ms apart is 65 minutes and returns 5, and -90,000 ms
        // becomes -1 and returns 1.
        return (Math.abs((v_date2 - v_date1) / 60000) % 60);
    }

    /**
     * Turns the listed HTML entities and escaped degree signs into characters; other entities pass
     * through. An escaped "\\u00b0" loses its backslash; plain "u00b0" anywhere also becomes °.
     */
    public static String Convert(String t) {
        // The order matters: the backslash forms are replaced before the bare "u00b0" forms.
        // Otherwise an escaped sign would become a backslash followed by °.
        return t.replace("&ntilde;", "ñ")
                .replace("&Ntilde;", "Ñ")
                .replace("&aacute;", "á")
                .replace("&eacute;", "é")
                .replace("&iacute;", "í")
                .replace("&oacute;", "ó")
                .replace("&uacute;", "ú")
                .replace("\\u00b0", "°")
                .replace("\\U00B0", "°")
                .replace("u00b0", "°")
                .replace("U00B0", "°")
                .replace("&deg;", "°");
    }

    /**
     * Shared statics, overwritten on every getVersionApp call.
     */
    public static PackageManager manager;
    public static PackageInfo info;

    public static String getVersionApp(Context activity) {
        manager = activity.getPackageManager();
        try {
            info = manager.getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // If the package lookup fails, info still holds whatever an earlier call stored.
        return info.versionName;
    }

    public static String getLanguage() {
        Locale idioma = Locale.getDefault();
        // Gives the language_COUNTRY form, for example "es_ES", or just "es" when no country is
        // set.
        return idioma.toString();
    }

    /**
     * A timestamp whose day is before today is returned unchanged. One from today or later is
     * reduced to its time, for example "14:05:09". Any parse failure returns "". The later branch
     * needs the full yyyy-MM-dd HH:mm:ss form, and all formats use the default time zone.
     */
    public static String getDateString(String date) {
        String result = "";
        SimpleDateFormat format_dates = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat format_hour = new SimpleDateFormat("HH:mm:ss");
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            // Formatting and re-parsing drops milliseconds, and the next line reduces the result
            // to midnight of today, so comparisons are by day only.
            Date current_date = format_dates.parse(format_dates.format(new Date()));
            Date variable_date = simpleDateFormat.parse(date);
            Date date_current = simpleDateFormat.parse(simpleDateFormat.format(current_date));
            if (variable_date.before(date_current)) {
                result = date;
            } else {
                result = format_hour.format(format_dates.parse(date));
            }
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public static void openAppRating(Context context) {
        String package_name = context.getPackageName();
        Intent intent_rate = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + package_name));

        PackageManager pm = context.getPackageManager();
        boolean app_installed = false;
        // Finds every activity able to open the market URL, then looks for the one from package
        // com.android.vending.
        List<ResolveInfo> list_info = pm.queryIntentActivities(intent_rate, 0);

        for (ResolveInfo info : list_info) {
            if (info.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                ActivityInfo info_activity = info.activityInfo;
                ComponentName name = new ComponentName(info_activity.applicationInfo.packageName, info_activity.name);
                intent_rate.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent_rate.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                // These flags open the store in its own task; NEW_TASK also allows the call from a
                // non-activity context.
                intent_rate.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent_rate.setComponent(name);
                context.startActivity(intent_rate);
                app_installed = true;
                break;
            }
        }
        if (!app_installed) {
            // Used when no handler from that package is found, for example when it is not
            // installed.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + package_name)));
        }
    }

    public static String buildSVGStr(Icon icon, String color_hex)
    {

        // The viewBox matches the icon's width and height, and the stroke width is 2.5% of the
        // width, so an icon 40 wide gets a stroke of 1.0.
        return "<?xml version=\"1.0\" ?><svg id=\"Layer_1\" style=\"enable-background:new 0 0 " + icon.getWidth() +" " + icon.getHeight() + "\"" +
                " version=\"1.1\" viewBox=\"0 0 " + icon.getWidth()  + " "+ icon.getHeight() + "\" xml:space=\"preserve\" " +
                "xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\"" +
                "><g><path " +
                " fill=\"" +color_hex +  "\" d=\"" + icon.getPath() +
                "\" stroke=\"white\" " +
                " stroke-opacity=\"1\" stroke-width=\"" + (icon.getWidth() * 0.025) +"\"/> </g></svg>";
    }

    public static Bitmap renderToBitmap(String svgStr) {
        Bitmap b = null;
        if (svgStr != null) {
            try {
                SVG svg = SVG.getFromString(svgStr);

                // The output is always 100×100, and the picture is stretched to fill it whatever
                // the icon's aspect ratio. A null input or a parse error returns null.
                b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
                Canvas cv = new Canvas(b);
                cv.drawPicture(svg.renderToPicture(), new Rect(0, 0, 100, 100));

            } catch (SVGParseException e) {
                e.printStackTrace();
            }
        }
        return b;
    }

    public static String changeSvgColor(String svgStr, String newPathColor) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        String returnSVG = svgStr;
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(new InputSource(new StringReader(svgStr)));
            Node root = document.getElementsByTagName("svg").item(0);
            // Expects markup laid out like buildSVGStr's output: the svg's first child is a g
            // element whose first child is the path. The whitespace-free "><g><path" layout
            // matters here, because a text node would otherwise come first.
            Node path = root.getChildNodes().item(0).getFirstChild();

            // Only the first attribute as the parser lists it is changed, and only if it is named
            // fill. Otherwise the colour stays as it was.
            if(path.getAttributes().item(0).getNodeName().equals("fill")){
                path.getAttributes().item(0).setNodeValue(newPathColor);
            }

            // Use XFormer to write to String
            TransformerFactory transFactory = TransformerFactory.newInstance();
            Transformer transformer = transFactory.newTransformer();
            transformer.setOutputProperty("omit-xml-declaration", "yes");
            StringWriter sw = new StringWriter();
            transformer.transform(new DOMSource(document), new StreamResult(sw));
            returnSVG = sw.toString();
            // Removes the line breaks the transformer may add, so the result stays on one line
            // like the input.
            returnSVG = returnSVG.replaceAll("\n|\r", "");

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (TransformerConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        }
        // For any listed exception, the input string is returned unchanged, since returnSVG is
        // reassigned only after a successful transform.
        return returnSVG;
    }
}
