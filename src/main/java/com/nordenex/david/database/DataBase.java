/*
 * Keeps the app's local SQLite copy of mobiles, placemarks, measure types, per-mobile readings,
 * icons, weather stations, farms and alert notifications, and converts rows to model objects and
 * back. One instance, normally reached through getCurrent, opens a writable connection in its
 * constructor, and every method shares that connection through the db field. Most writes are
 * upserts: a save method first calls its update counterpart and inserts a new row only when the
 * returned count is not exactly one. Reads run a query, copy each column into a fresh model by
 * column name, and close the cursor before returning. A schema version change drops every table
 * and rebuilds it empty.
 */
package com.nordenex.david.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.util.Log;

import com.nordenex.david.agriexplorer.R;
import com.nordenex.david.models.AlertNotification;
import com.nordenex.david.models.Farm;
import com.nordenex.david.models.Icon;
import com.nordenex.david.models.Measure;
import com.nordenex.david.models.MeasureMobile;
import com.nordenex.david.models.Mobile;
import com.nordenex.david.models.Placemark;
import com.nordenex.david.models.Station;
import com.nordenex.david.utilities.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * SQLiteOpenHelper calls onCreate when the database file has no schema yet, and onUpgrade when the
 * stored version is lower than the one passed to super in the constructor.
 */
public class DataBase extends SQLiteOpenHelper {
	/**
	 * The single shared instance handed out by getCurrent. It stays null until the first call, and
	 * nothing in this class resets it afterwards.
	 */
	private static DataBase _this = null;
	/**
	 * Used only to read the localized string for the placeholder entries that getAllMobiles,
	 * getMobilesByMeasure and getAllFarms put in front of their real rows.
	 */
	private Context ctxt;
	/**
	 * Name of the database file that SQLiteOpenHelper opens, or creates if it does not exist.
	 */
	static final String dbName = "agex_db";
	// Tables
	static final String placemarksTable = "placemarks";
	static final String mobilesTable = "mobiles";
	static final String measuresTable = "measures";
	static final String measuresMobileTable = "measures_by_mobile";
	static final String iconsTable = "icons";
	static final String stationsTable = "stations";
	static final String farmsTable = "farms";
	static final String notificationsTable = "notifications";
	// Columns
	static final String colTitle = "title";
	static final String colLon = "lon";
	static final String colLat = "lat";
	static final String colName = "name";
	static final String colRangeName = "range_name";
	static final String colColor = "color";
	static final String colValue = "value";
	static final String colMeasure_type_id = "measure_id";
	static final String colMeasure_type_name = "measure_name";
	static final String colTimestamp = "timestamp";
	static final String colID = "id";
	static final String colMobile_name = "mobile_name";
	static final String colMobileID = "mobile_id";
	static final String colMobile_type = "mobile_type";
	static final String colLast_data = "last_data";
	static final String colLast_insert = "last_insert";
	static final String colLast_working_insert = "last_working_insert";
	static final String colMobile_status = "mobile_status";
	static final String colMobile_pseudostatus = "mobile_pseudostatus";
	static final String colField_name = "field_name";
	static final String colIcon_status = "icon_status";
	static final String colIcon_pseudostatus = "icon_pseudostatus";
	/**
	 * Holds the same column name as colIcon_status. The placemarks table is created with this
	 * constant but read back through colIcon_status, so renaming only one of the pair would split
	 * them into two different columns.
	 */
	static final String colIcon_status_filename = "icon_status";
	/**
	 * Holds the same column name as colIcon_pseudostatus and is paired with it in the same way as
	 * the constant above.
	 */
	static final String colIcon_pseudostatus_filename = "icon_pseudostatus";
	static final String colIcon_filename = "icon_file_name";
	static final String colIcon_id = "icon_id";
	static final String colHtml = "html";
	static final String colTooltip = "tooltip";
	static final String colAnchor_x = "anchor_x";
	static final String colAnchor_y = "anchor_y";
	static final String colSize_x = "size_x";
	static final String colSize_y = "size_y";
	static final String colIcon_shadow_filename = "icon_shadow_filename";
	static final String colAnchor_shadow_x = "anchor_shadow_x";
	static final String colAnchor_shadow_y = "anchor_shadow_y";
	static final String colSize_shadow_x = "size_shadow_x";
	static final String colSize_shadow_y = "size_shadow_y";
	static final String colFarm_name = "farm_name";
	static final String colTask_name = "task_name";
	static final String colFarm_abbr = "farm_abbr";
	static final String colField_abbr = "field_abbr";
	static final String colRfid = "rfid";
	static final String colClimate_data = "climate_data";
	static final String colClimate_intelligent = "climate_intelligent";
	static final String colWeather_station_id = "weather_station_id";
	static final String colIcon = "icon";
	static final String colAnchor_type = "anchor_type";
	static final String colWidth = "width";
	static final String colHeight = "height";
	static final String colInfoStation = "info_station";
	static final String colWeather_station_abbreviation = "weather_station_abbreviation";
	static final String colColor_status = "color_status";
	static final String colColor_pseudostatus = "color_pseudostatus";
	static final String colXMax = "x_max";
	static final String colXMin = "x_min";
	static final String colYMax = "y_max";
	static final String colYMin = "y_min";
	static final String colHeading = "heading";
	static final String colClimate_condition = "climate_condition";
	static final String colClimate_color = "climate_color";
	static final String colRelative_moisture_avg = "relative_moisture_avg";
	static final String colAir_temp_avg = "air_temp_avg";
	static final String colWind_speed_max = "wind_speed_max";
	static final String colDrop_evaporation = "dop_evaporation";
	static final String colDrop_size = "drop_size";
	static final String colThermal_inversion = "thermal_inversion";
	static final String colC_time = "c_time";
	static final String colTemperature_condition_color = "temperature_condition_color";
	static final String colWind_speed_condition_color = "wind_speed_condition_color";
	static final String colDeltat_condition_color = "deltat_condition_color";
	static final String colAlarm_type = "alarm_type";
	static final String colWarning_region = "warning_region";
	static final String colWarning_region_color = "warning_region_color";

	/**
	 * Connection opened once in the constructor and used by every read and write below. It is
	 * package-visible, so other classes in this package can use it directly.
	 */
	SQLiteDatabase db;

	/**
	 * Builds all eight tables on a fresh database file. Each statement is assembled from the name
	 * constants above, so the schema and every query take a column's name from the same string.
	 */
	@Override
	public void onCreate(SQLiteDatabase sdb) {
		// Mobiles are keyed by their text mobile_id. climate_intelligent holds the 1 or 0 that
		// saveMobile and updateMobile write, and readers turn it back into a boolean with == 1.
		sdb.execSQL("CREATE TABLE " + mobilesTable + " (" + colMobileID + " VARCHAR PRIMARY KEY , " + colMobile_name + " VARCHAR "
				+ "," + colMobile_type + " VARCHAR" + ", " + colLast_data + " TEXT " + "," + colLast_insert + " TEXT " + "," + colLast_working_insert + " TEXT " + ","
				+ colMobile_status + " VARCHAR" + "," + colMobile_pseudostatus + " VARCHAR" + "," + colField_name + " VARCHAR " + "," + colIcon_status + " VARCHAR" + "," + colIcon_pseudostatus
				+ " VARCHAR" + "," + colFarm_name + " VARRCHAR" + "," + colTask_name + " VARCHAR" + "," + colFarm_abbr + " VARCHAR" + "," + colField_abbr + " VARCHAR" + ", " + colRfid + " VARCHAR" + ", "
				+ colClimate_data + " VARCHAR" + "," + colClimate_intelligent + " INTEGER" + ", " + colWeather_station_id + " INTEGER" + ","+colIcon_id + " INTEGER)");

		// Placemarks get their own autoincrement id, but every update and lookup in this class
		// goes through mobile_id, which has no unique constraint. Keeping one row per mobile
		// therefore depends on savePlacemarck updating before it inserts.
		sdb.execSQL("CREATE TABLE " + placemarksTable + " (" + colID + " INTEGER PRIMARY KEY AUTOINCREMENT , " + colLon + " VARCHAR " + "," + colLat + " VARCHAR" + ", " + colTitle + " VARCHAR "
				+ "," + colHtml + " VARCHAR" + ", " + colTooltip + " VARCHAR " + "," + colIcon_status_filename + " VARCHAR" + "," + colIcon_pseudostatus_filename + " VARCHAR" + ","
				+ colIcon_shadow_filename + " VARCHAR ," + colSize_x + " INTEGER" + ", " + colSize_y + " INTEGER ," + colAnchor_x + " INTEGER" + ", " + colAnchor_y + " INTEGER ," + colSize_shadow_x
				+ " INTEGER" + "," + colSize_shadow_y + " INTEGER ," + colAnchor_shadow_x + " INTEGER" + "," + colAnchor_shadow_y + " INTEGER," + colMobileID+ " VARCHAR"+","+colColor_status+" VARCHAR,"+colColor_pseudostatus+" VARCHAR, "+colIcon_id+" INTEGER,"+colHeading+" REAL)");

		// Measure types have no id column and no key; updateMeasure finds rows by measure_id
		// alone.
		sdb.execSQL("CREATE TABLE " + measuresTable + " (" + " " + colMeasure_type_id + " INTEGER" + "," + colMeasure_type_name + " VARCHAR)");
		// updateMeasureMobile expects one row per pair of mobile and measure type and matches on
		// both columns, but the table itself does not enforce that pair as unique.
		sdb.execSQL("CREATE TABLE " + measuresMobileTable + " ( "+colID+" INTEGER PRIMARY KEY AUTOINCREMENT, " + colMeasure_type_id + " INTEGER" + "," + colMobileID + " VARCHAR " + "," + colValue + " VARCHAR" + ","
				+ colColor + " VARCHAR" + "," + colIcon_filename + " VARCHAR" + "," + colTimestamp + " TEXT" + "," + colRangeName + " VARCHAR)");

		// Width and height are REAL, so fractional icon sizes survive a round trip. The id is
		// supplied by saveIcon instead of being left to AUTOINCREMENT.
		sdb.execSQL("CREATE TABLE " + iconsTable + " ( "+colID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+colIcon_filename + " VARCHAR"+ "," + colIcon + " VARCHAR" + ","+colWidth+" REAL,"+colHeight+" REAL,"+colAnchor_type+" VARCHAR)");

		// Station ids come from AUTOINCREMENT, because saveStation never puts colID into the
		// inserted values.
		sdb.execSQL("CREATE TABLE " + stationsTable + " (" + colID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + colInfoStation + " VARCHAR" + "," + colWeather_station_abbreviation + " VARCHAR)");

		// Farm ids are a plain INTEGER PRIMARY KEY filled from Farm.getId. The bounding
		// coordinates are stored as text and read back with getDouble.
		sdb.execSQL("CREATE TABLE " + farmsTable + " (" + colID + " INTEGER PRIMARY KEY, " + colName + " VARCHAR" + ", " + colXMax + " VARCHAR" + "," + colYMax + " VARCHAR" + "," + colXMin + " VARCHAR" + "," + colYMin
				+ " VARCHAR)");

		// Nothing here makes mobile_id unique, so each saveNotification call for the same mobile
		// adds another row.
		sdb.execSQL("CREATE TABLE " + notificationsTable + " ( "+colID+" INTEGER PRIMARY KEY AUTOINCREMENT, " + colMobileID + " VARCHAR " 
				+ "," +colMobile_name+" VARCHAR "+ "," + colClimate_condition + " VARCHAR" + "," + colClimate_color + " VARCHAR," + colRelative_moisture_avg + " VARCHAR," + colAir_temp_avg + " VARCHAR,"
				+ colWind_speed_max + " VARCHAR," + colDrop_evaporation + " VARCHAR," + colDrop_size + " VARCHAR, " + colThermal_inversion + " VARCHAR," + colC_time + " TEXT," + colField_name
				+ " VARCHAR" + "," + colFarm_name + " VARCHAR, " +colTemperature_condition_color+" VARCHAR, "+colWind_speed_condition_color+" VARCHAR, "+colDeltat_condition_color+" VARCHAR, "+ colAlarm_type+" VARCHAR, "+ colWarning_region+" VARCHAR, "+colWarning_region_color+" VARCHAR)");

	}

	/**
	 * Every version upgrade drops all tables and recreates them. Nothing is migrated, so all
	 * cached rows are lost and must be loaded again.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase sdb, int oldVersion, int newVersion) {

		sdb.execSQL("DROP TABLE IF EXISTS " + placemarksTable);
		sdb.execSQL("DROP TABLE IF EXISTS " + mobilesTable);
		sdb.execSQL("DROP TABLE IF EXISTS " + measuresTable);
		sdb.execSQL("DROP TABLE IF EXISTS " + measuresMobileTable);
		sdb.execSQL("DROP TABLE IF EXISTS " + iconsTable);
		sdb.execSQL("DROP TABLE IF EXISTS " + stationsTable);
		sdb.execSQL("DROP TABLE IF EXISTS " + farmsTable);
		sdb.execSQL("DROP TABLE IF EXISTS " + notificationsTable);
		// Raises the shared Utils.isUpdatingDb flag. It is set here and never cleared anywhere in
		// this class.
		Utils.isUpdatingDb = true;
		// Reuses onCreate to rebuild the schema. A table added there also needs a DROP line above,
		// or its CREATE TABLE fails here because the table still exists.
		onCreate(sdb);

	}

	/**
	 * Creates the instance lazily under the class lock, so concurrent first calls still build only
	 * one. The context from the first call is the one kept; the context passed on later calls is
	 * ignored.
	 */
	public static synchronized DataBase getCurrent(Context context) {

		if (_this == null) {
			_this = new DataBase(context);
		}
		return _this;

	}

	/**
	 * Because this constructor is public, a direct call builds a second helper with its own
	 * connection, separate from the one that getCurrent returns.
	 */
	public DataBase(Context context) {
		// SQLiteOpenHelper compares version 25 against the version stored in the file to choose
		// between onCreate, onUpgrade or neither.
		super(context, dbName, null, 25);
		ctxt = context;
		// Opening the writable database here makes any create or upgrade run during construction,
		// on the calling thread, before the first query.
		db = this.getWritableDatabase();
	}

	/**
	 * Upserts the placemark of one mobile. For example, the first save for mobile "M1" updates 0
	 * rows and then inserts; the next save updates that 1 row and stops. Any count other than 1,
	 * including 2 or more, also leads to an insert.
	 */
	public void savePlacemarck(Placemark placemark) {
		if (updatePlacemarck(placemark) != 1) {
			ContentValues cv = new ContentValues();
			cv.put(colMobileID, placemark.getMobile_id());
			cv.put(colLon, placemark.getLon());
			cv.put(colLat, placemark.getLat());
			cv.put(colTitle, placemark.getTitle());
			cv.put(colHtml, placemark.getHtml());
			cv.put(colTooltip, placemark.getTooltip());
			cv.put(colIcon_pseudostatus, placemark.getIcon_pseudostatus_name());
			cv.put(colIcon_status, placemark.getIcon_status_name());
			cv.put(colIcon_shadow_filename, placemark.getIcon_shadow_filename());
			cv.put(colSize_x, placemark.getSize_x());
			cv.put(colSize_y, placemark.getSize_y());
			cv.put(colAnchor_x, placemark.getAnchor_x());
			cv.put(colAnchor_y, placemark.getAnchor_y());
			cv.put(colSize_shadow_x, placemark.getSize_shadow_x());
			cv.put(colSize_shadow_y, placemark.getSize_shadow_y());
			cv.put(colAnchor_shadow_x, placemark.getAnchor_shadow_x());
			cv.put(colAnchor_shadow_y, placemark.getAnchor_shadow_y());
			cv.put(colColor_pseudostatus,placemark.getColor_pseudostatus());
			cv.put(colColor_status,placemark.getColor_status());
			cv.put(colIcon_id, placemark.getIcon_id());
			cv.put(colHeading,placemark.getHeading());
			// colID is never put into these values, so SQLite assigns the placemark's
			// autoincrement id.
			db.insert(placemarksTable, colID, cv);
		}
	}

	/**
	 * Writes every placemark column over all rows with the same mobile_id and returns how many
	 * rows changed; savePlacemarck uses that count to decide whether to insert.
	 */
	public int updatePlacemarck(Placemark placemark) {
		ContentValues cv = new ContentValues();
		cv.put(colMobileID, placemark.getMobile_id());
		cv.put(colLon, placemark.getLon());
		cv.put(colLat, placemark.getLat());
		cv.put(colTitle, placemark.getTitle());
		cv.put(colHtml, placemark.getHtml());
		cv.put(colTooltip, placemark.getTooltip());
		cv.put(colIcon_pseudostatus, placemark.getIcon_pseudostatus_name());
		cv.put(colIcon_status, placemark.getIcon_status_name());
		cv.put(colIcon_shadow_filename, placemark.getIcon_shadow_filename());
		cv.put(colSize_x, placemark.getSize_x());
		cv.put(colSize_y, placemark.getSize_y());
		cv.put(colAnchor_x, placemark.getAnchor_x());
		cv.put(colAnchor_y, placemark.getAnchor_y());
		cv.put(colSize_shadow_x, placemark.getSize_shadow_x());
		cv.put(colSize_shadow_y, placemark.getSize_shadow_y());
		cv.put(colAnchor_shadow_x, placemark.getAnchor_shadow_x());
		cv.put(colAnchor_shadow_y, placemark.getAnchor_shadow_y());
		cv.put(colColor_pseudostatus,placemark.getColor_pseudostatus());
		cv.put(colColor_status,placemark.getColor_status());
		cv.put(colIcon_id, placemark.getIcon_id());
		cv.put(colHeading,placemark.getHeading());
		return db.update(placemarksTable, cv, colMobileID + "=?", new String[] { String.valueOf(placemark.getMobile_id()) });
	}

	/**
	 * Same upsert flow as savePlacemarck, keyed on mobile_id. Because mobile_id is the primary key
	 * here, the update changes at most one row, and a second insert for an existing id would be
	 * rejected by that key rather than adding a duplicate.
	 */
	public void saveMobile(Mobile mobile) {

		if (updateMobile(mobile) != 1) {
			ContentValues cv = new ContentValues();
			cv.put(colMobileID, mobile.getMobile_id());
			cv.put(colMobile_name, mobile.getMobile_name());
			cv.put(colMobile_type, mobile.getMobile_type());
			cv.put(colLast_data, mobile.getLast_data());
			cv.put(colLast_insert, mobile.getLast_insert());
			cv.put(colLast_working_insert, mobile.getLast_working_insert());
			cv.put(colMobile_status, mobile.getMobile_status());
			cv.put(colMobile_pseudostatus, mobile.getMobile_pseudostatus());
			cv.put(colField_name, mobile.getField_name());
			cv.put(colIcon_pseudostatus, mobile.getIcon_pseudostatus_name());
			cv.put(colIcon_status, mobile.getIcon_status_name());
			cv.put(colFarm_name, mobile.getFarm_name());
			cv.put(colTask_name, mobile.getTask_name());
			cv.put(colFarm_abbr, mobile.getFarm_abbr());
			cv.put(colField_abbr, mobile.getField_abbr());
			cv.put(colRfid, mobile.getRfid());
			cv.put(colClimate_data, mobile.getClimateData());
			// The boolean is stored as an integer, since ContentValues and SQLite have no boolean
			// column type.
			cv.put(colClimate_intelligent, mobile.isClimate_intelligent() ? 1 : 0);
			cv.put(colWeather_station_id, mobile.getWeather_station_id());
			cv.put(colIcon_id, mobile.getIcon_id());
			db.insert(mobilesTable, null, cv);
		}
	}

	/**
	 * Returns 0 or 1, because the match is on the primary key.
	 */
	public int updateMobile(Mobile mobile) {
		ContentValues cv = new ContentValues();
		cv.put(colMobileID, mobile.getMobile_id());
		cv.put(colMobile_name, mobile.getMobile_name());
		cv.put(colMobile_type, mobile.getMobile_type());
		cv.put(colLast_data, mobile.getLast_data());
		cv.put(colLast_insert, mobile.getLast_insert());
		cv.put(colLast_working_insert, mobile.getLast_working_insert());
		cv.put(colMobile_status, mobile.getMobile_status());
		cv.put(colMobile_pseudostatus, mobile.getMobile_pseudostatus());
		cv.put(colField_name, mobile.getField_name());
		cv.put(colIcon_pseudostatus, mobile.getIcon_pseudostatus_name());
		cv.put(colIcon_status, mobile.getIcon_status_name());
		cv.put(colFarm_name, mobile.getFarm_name());
		cv.put(colTask_name, mobile.getTask_name());
		cv.put(colFarm_abbr, mobile.getFarm_abbr());
		cv.put(colField_abbr, mobile.getField_abbr());
		cv.put(colRfid, mobile.getRfid());
		cv.put(colClimate_data, mobile.getClimateData());
		cv.put(colClimate_intelligent, mobile.isClimate_intelligent() ? 1 : 0);
		cv.put(colWeather_station_id, mobile.getWeather_station_id());
		cv.put(colIcon_id, mobile.getIcon_id());
		return db.update(mobilesTable, cv, colMobileID + "=?", new String[] { String.valueOf(mobile.getMobile_id()) });
	}

	/**
	 * Returns the new row id after an insert and 0 after an update; SQLiteDatabase.insert returns
	 * -1 if the insert fails. A Station whose id is not yet in the table gets a fresh
	 * autoincrement id instead of keeping its own.
	 */
	public long saveStation(Station station) {
		if (updateStation(station) != 1) {
			ContentValues cv = new ContentValues();
			cv.put(colInfoStation, station.getInfo_station());
			cv.put(colWeather_station_abbreviation, station.getWeather_station_abbreviation());
			return db.insert(stationsTable, colID, cv);
		} else {
			return 0L;
		}
	}

	/**
	 * Matches on the station's own id. An id that is not stored changes nothing and returns 0,
	 * which makes saveStation insert.
	 */
	public int updateStation(Station station) {
		ContentValues cv = new ContentValues();
		cv.put(colInfoStation, station.getInfo_station());
		cv.put(colWeather_station_abbreviation, station.getWeather_station_abbreviation());
		return db.update(stationsTable, cv, colID + "=?", new String[] { String.valueOf(station.getStation_id()) });
	}

	/**
	 * Reads every station in query order, including its stored id; an empty table gives an empty
	 * list.
	 */
	public ArrayList<Station> getAllStations() {
		ArrayList<Station> stations = new ArrayList<Station>();
		Cursor myStations = db.rawQuery("SELECT * FROM " + stationsTable, null);
		while (myStations.moveToNext()) {
			Station station = new Station();
			station.setStation_id(myStations.getInt(myStations.getColumnIndex(colID)));
			station.setInfo_station(myStations.getString(myStations.getColumnIndex(colInfoStation)));
			station.setWeather_station_abbreviation(myStations.getString(myStations.getColumnIndex(colWeather_station_abbreviation)));
			stations.add(station);

		}
		myStations.close();
		return stations;
	}

	/**
	 * Deletes every station row. AUTOINCREMENT keeps its counter in sqlite_sequence, so ids
	 * assigned later continue past the highest id used before.
	 */
	public void clearTableStations() {
		db.delete(stationsTable, null, null);
	}

	/**
	 * Reads only the icon column of rows whose icon_file_name equals the given name exactly.
	 */
	public Bitmap getIcon(String filename) {
		Bitmap bitmap = null;
		Cursor cursor = db.query(iconsTable, new String[] { colIcon }, colIcon_filename + "=?", new String[] { filename }, null, null, null);
		while (cursor.moveToNext()) {
			// The icon column holds the SVG text that saveIcon stored, rendered here as an image.
			// When several rows share a filename, the last one wins. The result is null when no
			// row matches or the text does not parse.
			bitmap = Utils.renderToBitmap(cursor.getString(cursor.getColumnIndex(colIcon)));
		}
		cursor.close();
		return bitmap;
	}
	
	/**
	 * Builds a map from filename to rendered bitmap. The single placeholder inside IN binds the
	 * whole argument as one value, so it works like an equality test: a comma-separated string is
	 * matched as one literal name. Rows that share a filename overwrite each other in the map, and
	 * the last row read is kept.
	 */
	public HashMap<String, Bitmap> getExistIcons(String filename) {
		HashMap<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();
		Cursor cursor = db.query(iconsTable, new String[] { colIcon ,colIcon_filename}, colIcon_filename +" in (?)", new String[] { filename }, null, null, null);
		while (cursor.moveToNext()) {
			Bitmap bitmap = Utils.renderToBitmap(cursor.getString(cursor.getColumnIndex(colIcon)));
			bitmaps.put(cursor.getString(cursor.getColumnIndex(colIcon_filename)), bitmap);
		}
		cursor.close();
		return bitmaps;
	}

	/**
	 * Upserts by the icon's own id. When no row has that id, the insert writes the id explicitly
	 * rather than letting AUTOINCREMENT pick one, so stored ids match the ids on the Icon objects.
	 */
	public void saveIcon(Icon icon) {
		if(updateIcon(icon)!=1){
		ContentValues cv = new ContentValues();
		cv.put(colIcon_filename, icon.getName());
		// The path value goes into the icon column, which getIcon and getExistIcons render into
		// bitmaps.
		cv.put(colIcon, icon.getPath());
		cv.put(colWidth, icon.getWidth());
		cv.put(colHeight, icon.getHeight());
		cv.put(colAnchor_type, icon.getAnchorType());
		cv.put(colID, icon.getId());
		db.insert(iconsTable, null, cv);
		}
	}

	/**
	 * Returns 0 when no row has this id. colID is set to the same value it is matched on, so the
	 * update never changes a row's key.
	 */
	public int updateIcon(Icon icon) {
		
		ContentValues cv = new ContentValues();
		cv.put(colIcon_filename, icon.getName());
		cv.put(colIcon, icon.getPath());
		cv.put(colWidth, icon.getWidth());
		cv.put(colHeight, icon.getHeight());
		cv.put(colAnchor_type, icon.getAnchorType());
		cv.put(colID, icon.getId());
		return db.update(iconsTable, cv, colID + "=?", new String[] { String.valueOf(icon.getId()) });
	}

	/**
	 * Upserts a measure type by its id. Utils.Convert is applied to the name on both the update
	 * and the insert path, so getAllMeasures returns the converted form.
	 */
	public void saveMeasure(Integer id, String name) {
		if (updateMeasure(id, name) != 1) {
			ContentValues cv = new ContentValues();
			cv.put(colMeasure_type_id, id);
			cv.put(colMeasure_type_name, Utils.Convert(name));
			db.insert(measuresTable, colID, cv);
		}

	}

	/**
	 * Changes every row with this measure_id. The table has no key, so the count can be above one,
	 * and saveMeasure inserts in that case as well as when it is zero.
	 */
	public int updateMeasure(Integer id, String name) {
		ContentValues cv = new ContentValues();
		cv.put(colMeasure_type_id, id);
		cv.put(colMeasure_type_name, Utils.Convert(name));
		return db.update(measuresTable, cv, colMeasure_type_id + "=?", new String[] { String.valueOf(id) });
	}

	/**
	 * Keeps the latest reading of one measure type for one mobile. The update replaces value,
	 * timestamp, color, icon and range on the row for that pair, and a row is inserted when the
	 * count is not exactly one.
	 */
	public void saveMeasureMobile(Integer measure_type_id, String value, String timestamp, String color, String mobile_id, String icon,String range_name) {
		if (updateMeasureMobile(measure_type_id, value, timestamp, color, mobile_id, icon,range_name) != 1) {
			ContentValues cv = new ContentValues();
			cv.put(colMeasure_type_id, measure_type_id);
			cv.put(colValue, value);
			cv.put(colTimestamp, timestamp);
			cv.put(colColor, color);
			cv.put(colIcon_filename, icon);
			cv.put(colMobileID, mobile_id);
			cv.put(colRangeName, range_name);
			db.insert(measuresMobileTable, colID, cv);
		}
	}

	/**
	 * Both key columns are rewritten with the values they are matched on, so only the reading
	 * fields change. For example, mobile "M1" with type 3 matches rows where mobile_id is "M1" and
	 * measure_id is 3.
	 */
	public int updateMeasureMobile(Integer measure_type_id, String value, String timestamp, String color, String mobile_id, String icon,String range_name) {
		ContentValues cv = new ContentValues();
		cv.put(colMeasure_type_id, measure_type_id);
		cv.put(colValue, value);
		cv.put(colTimestamp, timestamp);
		cv.put(colColor, color);
		cv.put(colIcon_filename, icon);
		cv.put(colMobileID, mobile_id);
		cv.put(colRangeName, range_name);
		return db.update(measuresMobileTable, cv, colMobileID + "=? AND " + colMeasure_type_id + "=?", new String[] { String.valueOf(mobile_id), String.valueOf(measure_type_id) });
	}

	/**
	 * Returns every placemark in query order; an empty table gives an empty list.
	 */
	public ArrayList<Placemark> getAllPlacemarks() {
		ArrayList<Placemark> placemarks = new ArrayList<Placemark>();
		Cursor myPlacemarks = db.rawQuery("SELECT * FROM " + placemarksTable, null);
		while (myPlacemarks.moveToNext()) {

			Placemark placemark = new Placemark();
			placemark.setMobile_id(myPlacemarks.getString(myPlacemarks.getColumnIndex(colMobileID)));
			// lon and lat are VARCHAR columns read with getDouble, which depends on SQLite
			// converting the stored text to a number.
			placemark.setLon(myPlacemarks.getDouble(myPlacemarks.getColumnIndex(colLon)));
			placemark.setLat(myPlacemarks.getDouble(myPlacemarks.getColumnIndex(colLat)));
			placemark.setTitle(myPlacemarks.getString(myPlacemarks.getColumnIndex(colTitle)));
			placemark.setHtml(myPlacemarks.getString(myPlacemarks.getColumnIndex(colHtml)));
			placemark.setTooltip(myPlacemarks.getString(myPlacemarks.getColumnIndex(colTooltip)));
			placemark.setIcon_status_name(myPlacemarks.getString(myPlacemarks.getColumnIndex(colIcon_status)));
			placemark.setIcon_pseudostatus_name(myPlacemarks.getString(myPlacemarks.getColumnIndex(colIcon_pseudostatus)));
			placemark.setIcon_shadow_filename(myPlacemarks.getString(myPlacemarks.getColumnIndex(colIcon_shadow_filename)));
			placemark.setSize_x(myPlacemarks.getInt(myPlacemarks.getColumnIndex(colSize_x)));
			placemark.setSize_y(myPlacemarks.getInt(myPlacemarks.getColumnIndex(colSize_y)));
			placemark.setAnchor_x(myPlacemarks.getInt(myPlacemarks.getColumnIndex(colAnchor_x)));
			placemark.setAnchor_y(myPlacemarks.getInt(myPlacemarks.getColumnIndex(colAnchor_y)));
			placemark.setSize_shadow_x(myPlacemarks.getInt(myPlacemarks.getColumnIndex(colSize_shadow_x)));
			placemark.setSize_shadow_y(myPlacemarks.getInt(myPlacemarks.getColumnIndex(colSize_shadow_y)));
			placemark.setAnchor_shadow_x(myPlacemarks.getInt(myPlacemarks.getColumnIndex(colAnchor_shadow_x)));
			placemark.setAnchor_shadow_y(myPlacemarks.getInt(myPlacemarks.getColumnIndex(colAnchor_shadow_y)));
			placemark.setColor_status(myPlacemarks.getString(myPlacemarks.getColumnIndex(colColor_status)));
			placemark.setColor_pseudostatus(myPlacemarks.getString(myPlacemarks.getColumnIndex(colColor_pseudostatus)));
			placemark.setIcon_id(myPlacemarks.getInt(myPlacemarks.getColumnIndex(colIcon_id)));
			placemark.setHeading(myPlacemarks.getDouble(myPlacemarks.getColumnIndex(colHeading)));
			placemarks.add(placemark);

		}
		myPlacemarks.close();
		return placemarks;
	}

	/**
	 * Because the join sits inside an IN subquery, each placemark appears once even when its
	 * mobile has several matching readings.
	 */
	public ArrayList<Placemark> getPlacemarksByStatus(int measureTypeId) {

		ArrayList<Placemark> placemarks = new ArrayList<Placemark>();

		// Selects placemarks whose mobile exists in the mobiles table and has at least one stored
		// measure of the given type.
		Cursor myPlacemarks = db.rawQuery("SELECT * FROM " + placemarksTable + " WHERE "+colMobileID+" IN (SELECT " + mobilesTable + "." + colMobileID + " FROM " + mobilesTable + "," + measuresMobileTable
				+ " WHERE " + measuresMobileTable + "." + colMobileID + " = " + mobilesTable + "." + colMobileID + " AND " + measuresMobileTable + "." + colMeasure_type_id + " =?)", new String[] { String.valueOf(measureTypeId) });
		while (myPlacemarks.moveToNext()) {

			Placemark placemark = new Placemark();
			placemark.setMobile_id(myPlacemarks.getString(myPlacemarks.getColumnIndex(colMobileID)));
			placemark.setLon(myPlacemarks.getDouble(myPlacemarks.getColumnIndex(colLon)));
			placemark.setLat(myPlacemarks.getDouble(myPlacemarks.getColumnIndex(colLat)));
			placemark.setTitle(myPlacemarks.getString(myPlacemarks.getColumnIndex(colTitle)));
			placemark.setHtml(myPlacemarks.getString(myPlacemarks.getColumnIndex(colHtml)));
			placemark.setTooltip(myPlacemarks.getString(myPlacemarks.getColumnIndex(colTooltip)));
			placemark.setIcon_status_name(myPlacemarks.getString(myPlacemarks.getColumnIndex(colIcon_status)));
			placemark.setIcon_pseudostatus_name(myPlacemarks.getString(myPlacemarks.getColumnIndex(colIcon_pseudostatus)));
			placemark.setIcon_shadow_filename(myPlacemarks.getString(myPlacemarks.getColumnIndex(colIcon_shadow_filename)));
			placemark.setSize_x(myPlacemarks.getInt(myPlacemarks.getColumnIndex(colSize_x)));
			placemark.setSize_y(myPlacemarks.getInt(myPlacemarks.getColumnIndex(colSize_y)));
			placemark.setAnchor_x(myPlacemarks.getInt(myPlacemarks.getColumnIndex(colAnchor_x)));
			placemark.setAnchor_y(myPlacemarks.getInt(myPlacemarks.getColumnIndex(colAnchor_y)));
			placemark.setSize_shadow_x(myPlacemarks.getInt(myPlacemarks.getColumnIndex(colSize_shadow_x)));
			placemark.setSize_shadow_y(myPlacemarks.getInt(myPlacemarks.getColumnIndex(colSize_shadow_y)));
			placemark.setAnchor_shadow_x(myPlacemarks.getInt(myPlacemarks.getColumnIndex(colAnchor_shadow_x)));
			placemark.setAnchor_shadow_y(myPlacemarks.getInt(myPlacemarks.getColumnIndex(colAnchor_shadow_y)));
			placemark.setColor_status(myPlacemarks.getString(myPlacemarks.getColumnIndex(colColor_status)));
			placemark.setColor_pseudostatus(myPlacemarks.getString(myPlacemarks.getColumnIndex(colColor_pseudostatus)));
			placemark.setIcon_id(myPlacemarks.getInt(myPlacemarks.getColumnIndex(colIcon_id)));
			placemark.setHeading(myPlacemarks.getDouble(myPlacemarks.getColumnIndex(colHeading)));
			placemarks.add(placemark);
		}
		myPlacemarks.close();
		return placemarks;

	}

	/**
	 * Returns all mobiles, sorted by Mobile's own ordering through Collections.sort. A placeholder
	 * Mobile that carries only the localized all_mobiles name and no id is added before sorting,
	 * so its final position also depends on that ordering. An empty table still gives a list of
	 * one.
	 */
	public ArrayList<Mobile> getAllMobiles() {
		ArrayList<Mobile> mobileList = new ArrayList<Mobile>();
		Cursor myMobiles = db.rawQuery("SELECT * FROM " + mobilesTable, null);
		Mobile allMobiles = new Mobile();

		allMobiles.setMobile_name(ctxt.getString(R.string.all_mobiles));
		mobileList.add(allMobiles);
		while (myMobiles.moveToNext()) {

			Mobile mobile = new Mobile();
			mobile.setMobile_id(myMobiles.getString(myMobiles.getColumnIndex(colMobileID)));
			mobile.setMobile_name(myMobiles.getString(myMobiles.getColumnIndex(colMobile_name)));
			mobile.setMobile_type(myMobiles.getString(myMobiles.getColumnIndex(colMobile_type)));
			mobile.setLast_data(myMobiles.getString(myMobiles.getColumnIndex(colLast_data)));
			mobile.setLast_insert(myMobiles.getString(myMobiles.getColumnIndex(colLast_insert)));
			mobile.setLast_working_insert(myMobiles.getString(myMobiles.getColumnIndex(colLast_working_insert)));
			mobile.setMobile_status(myMobiles.getString(myMobiles.getColumnIndex(colMobile_status)));
			mobile.setMobile_pseudostatus(myMobiles.getString(myMobiles.getColumnIndex(colMobile_pseudostatus)));
			mobile.setField_name(myMobiles.getString(myMobiles.getColumnIndex(colField_name)));
			mobile.setIcon_status_name(myMobiles.getString(myMobiles.getColumnIndex(colIcon_status)));
			mobile.setIcon_pseudostatus_name(myMobiles.getString(myMobiles.getColumnIndex(colIcon_pseudostatus)));
			mobile.setFarm_name(myMobiles.getString(myMobiles.getColumnIndex(colFarm_name)));
			mobile.setTask_name(myMobiles.getString(myMobiles.getColumnIndex(colTask_name)));
			mobile.setFarm_abbr(myMobiles.getString(myMobiles.getColumnIndex(colFarm_abbr)));
			mobile.setField_abbr(myMobiles.getString(myMobiles.getColumnIndex(colField_abbr)));
			mobile.setRfid(myMobiles.getString(myMobiles.getColumnIndex(colRfid)));
			mobile.setClimateData(myMobiles.getString(myMobiles.getColumnIndex(colClimate_data)));
			mobile.setClimate_intelligent(myMobiles.getInt(myMobiles.getColumnIndex(colClimate_intelligent)) == 1);
			mobile.setWeather_station_id(myMobiles.getInt(myMobiles.getColumnIndex(colWeather_station_id)));
			mobile.setIcon_id(myMobiles.getInt(myMobiles.getColumnIndex(colIcon_id)));
			mobileList.add(mobile);

		}
		myMobiles.close();
		// Sorting happens after the cursor is closed; it rearranges only the built list, including
		// the placeholder.
		Collections.sort(mobileList);
		return mobileList;
	}
	
	/**
	 * Returns the mobile with this id, or null when none is stored. Because mobile_id is the
	 * primary key, the loop runs at most once.
	 */
	public Mobile getMobileById(String mobile_id) {
		Cursor myMobiles = db.rawQuery("SELECT * FROM " + mobilesTable+" WHERE "+colMobileID+"=?", new String[]{mobile_id});
		Mobile mobile =null;
		while (myMobiles.moveToNext()) {

			mobile = new Mobile();
			mobile.setMobile_id(myMobiles.getString(myMobiles.getColumnIndex(colMobileID)));
			mobile.setMobile_name(myMobiles.getString(myMobiles.getColumnIndex(colMobile_name)));
			mobile.setMobile_type(myMobiles.getString(myMobiles.getColumnIndex(colMobile_type)));
			mobile.setLast_data(myMobiles.getString(myMobiles.getColumnIndex(colLast_data)));
			mobile.setLast_insert(myMobiles.getString(myMobiles.getColumnIndex(colLast_insert)));
			mobile.setLast_working_insert(myMobiles.getString(myMobiles.getColumnIndex(colLast_working_insert)));
			mobile.setMobile_status(myMobiles.getString(myMobiles.getColumnIndex(colMobile_status)));
			mobile.setMobile_pseudostatus(myMobiles.getString(myMobiles.getColumnIndex(colMobile_pseudostatus)));
			mobile.setField_name(myMobiles.getString(myMobiles.getColumnIndex(colField_name)));
			mobile.setIcon_status_name(myMobiles.getString(myMobiles.getColumnIndex(colIcon_status)));
			mobile.setIcon_pseudostatus_name(myMobiles.getString(myMobiles.getColumnIndex(colIcon_pseudostatus)));
			mobile.setFarm_name(myMobiles.getString(myMobiles.getColumnIndex(colFarm_name)));
			mobile.setTask_name(myMobiles.getString(myMobiles.getColumnIndex(colTask_name)));
			mobile.setFarm_abbr(myMobiles.getString(myMobiles.getColumnIndex(colFarm_abbr)));
			mobile.setField_abbr(myMobiles.getString(myMobiles.getColumnIndex(colField_abbr)));
			mobile.setRfid(myMobiles.getString(myMobiles.getColumnIndex(colRfid)));
			mobile.setClimateData(myMobiles.getString(myMobiles.getColumnIndex(colClimate_data)));
			mobile.setClimate_intelligent(myMobiles.getInt(myMobiles.getColumnIndex(colClimate_intelligent)) == 1);
			mobile.setWeather_station_id(myMobiles.getInt(myMobiles.getColumnIndex(colWeather_station_id)));
			mobile.setIcon_id(myMobiles.getInt(myMobiles.getColumnIndex(colIcon_id)));
		}
		myMobiles.close();
		
		return mobile;
	}

	/**
	 * Prefix search: a trailing % is added to the query, so "Tr" finds "Tractor 1". SQLite's LIKE
	 * ignores ASCII letter case by default, and any % or _ inside the query also acts as a
	 * wildcard. Unlike getAllMobiles, no all_mobiles placeholder is added.
	 */
	public ArrayList<Mobile> getMobilesByName(String query) {
		ArrayList<Mobile> mobileList = new ArrayList<Mobile>();
		Cursor myMobiles = db.rawQuery("SELECT * FROM " + mobilesTable + " WHERE " + colMobile_name + " LIKE ?", new String[] { query + "%" });

		while (myMobiles.moveToNext()) {

			Mobile mobile = new Mobile();
			mobile.setMobile_id(myMobiles.getString(myMobiles.getColumnIndex(colMobileID)));
			mobile.setMobile_name(myMobiles.getString(myMobiles.getColumnIndex(colMobile_name)));
			mobile.setMobile_type(myMobiles.getString(myMobiles.getColumnIndex(colMobile_type)));
			mobile.setLast_data(myMobiles.getString(myMobiles.getColumnIndex(colLast_data)));
			mobile.setLast_insert(myMobiles.getString(myMobiles.getColumnIndex(colLast_insert)));
			mobile.setLast_working_insert(myMobiles.getString(myMobiles.getColumnIndex(colLast_working_insert)));
			mobile.setMobile_status(myMobiles.getString(myMobiles.getColumnIndex(colMobile_status)));
			mobile.setMobile_pseudostatus(myMobiles.getString(myMobiles.getColumnIndex(colMobile_pseudostatus)));
			mobile.setField_name(myMobiles.getString(myMobiles.getColumnIndex(colField_name)));
			mobile.setIcon_status_name(myMobiles.getString(myMobiles.getColumnIndex(colIcon_status)));
			mobile.setIcon_pseudostatus_name(myMobiles.getString(myMobiles.getColumnIndex(colIcon_pseudostatus)));
			mobile.setFarm_name(myMobiles.getString(myMobiles.getColumnIndex(colFarm_name)));
			mobile.setTask_name(myMobiles.getString(myMobiles.getColumnIndex(colTask_name)));
			mobile.setFarm_abbr(myMobiles.getString(myMobiles.getColumnIndex(colFarm_abbr)));
			mobile.setField_abbr(myMobiles.getString(myMobiles.getColumnIndex(colField_abbr)));
			mobile.setRfid(myMobiles.getString(myMobiles.getColumnIndex(colRfid)));
			mobile.setClimateData(myMobiles.getString(myMobiles.getColumnIndex(colClimate_data)));
			mobile.setClimate_intelligent(myMobiles.getInt(myMobiles.getColumnIndex(colClimate_intelligent)) == 1);
			mobile.setWeather_station_id(myMobiles.getInt(myMobiles.getColumnIndex(colWeather_station_id)));
			mobile.setIcon_id(myMobiles.getInt(myMobiles.getColumnIndex(colIcon_id)));
			mobileList.add(mobile);

		}
		myMobiles.close();
		Collections.sort(mobileList);
		return mobileList;
	}
	
	/**
	 * Deletes every mobile and placemark whose mobile_id is missing from the given list, then
	 * reloads Utils.aMobiles. Rows in measures_by_mobile and notifications for removed mobiles
	 * stay. Each id gets its own placeholder, so three ids give NOT IN (?,?,?).
	 */
	public void removeInvalidMobiles(String ids) {
		// Logs the raw list under the tag DB before it is parsed.
		Log.d("DB", ids);
		ArrayList<String> values = parseIdList(ids);
		StringBuilder placeholders = new StringBuilder("(");
		for (int i = 0; i < values.size(); i++) {
			if (i > 0) {
				placeholders.append(",");
			}
			placeholders.append("?");
		}
		placeholders.append(")");
		String[] args = values.toArray(new String[values.size()]);
		// An empty parsed list produces NOT IN (), which SQLite accepts and which is true for
		// every row, so both tables are emptied. The same args array serves both deletes, because
		// both use the same placeholders.
		db.delete(mobilesTable, colMobileID+" NOT IN " + placeholders, args);
		db.delete(placemarksTable, colMobileID+" NOT IN " + placeholders, args);
		// The reloaded list includes the all_mobiles placeholder that getAllMobiles adds.
		Utils.aMobiles = getAllMobiles();
		
	}

	/**
	 * Splits a list written like an SQL IN list into plain values. One outer pair of parentheses
	 * is dropped, commas outside single quotes separate values, whitespace outside quotes is
	 * skipped, and two quotes in a row inside quotes stand for one. For example, " ('a1', 'b''c',
	 * 7) " gives a1, b'c and 7. A blank input or "()" gives an empty list.
	 */
	private static ArrayList<String> parseIdList(String ids) {
		ArrayList<String> values = new ArrayList<String>();
		String list = ids.trim();
		// The parentheses are stripped only when both ends have one, so "(a,b" keeps its "(" as
		// part of the first value, "(a".
		if (list.startsWith("(") && list.endsWith(")")) {
			list = list.substring(1, list.length() - 1);
		}
		StringBuilder current = new StringBuilder();
		boolean quoted = false;
		boolean hasValue = false;
		for (int i = 0; i < list.length(); i++) {
			char c = list.charAt(i);
			// Inside quotes every character is kept, including commas and spaces.
			if (quoted) {
				if (c == '\'') {
					// A doubled quote is an escaped quote: one quote is appended, and the index
					// skips the second.
					if (i + 1 < list.length() && list.charAt(i + 1) == '\'') {
						current.append('\'');
						i++;
					} else {
						quoted = false;
					}
				} else {
					current.append(c);
				}
			} else if (c == '\'') {
				// An opening quote counts as a value even if nothing follows before the closing
				// quote, so '' yields an empty string rather than nothing.
				quoted = true;
				hasValue = true;
			} else if (c == ',') {
				// A comma ends the current value even when it is empty, so "a,,b" gives a, an
				// empty string and b.
				values.add(current.toString());
				current.setLength(0);
				hasValue = false;
			} else if (!Character.isWhitespace(c)) {
				current.append(c);
				hasValue = true;
			}
		}
		// The last value is added when it has content or when earlier commas produced values. So
		// "a," gives a and an empty string, while an empty input gives no values. An unclosed
		// quote keeps the rest of the text as the last value.
		if (hasValue || !values.isEmpty()) {
			values.add(current.toString());
		}
		return values;
	}

	/**
	 * Returns mobiles that have a reading of the given type, with the all_mobiles placeholder
	 * added before sorting. The join yields one row per reading, so a mobile with two readings of
	 * that type appears twice.
	 */
	public ArrayList<Mobile> getMobilesByMeasure(int measureTypeId) {
		ArrayList<Mobile> mobileList = new ArrayList<Mobile>();
		// SELECT * over both tables gives two mobile_id columns. The join condition makes them
		// equal, so whichever one getColumnIndex finds yields the same id. icon_id exists only on
		// the mobiles side of this join.
		Cursor myMobiles = db.rawQuery("SELECT * FROM " + mobilesTable + "," + measuresMobileTable + " WHERE " + mobilesTable + "." + colMobileID + " = " + measuresMobileTable + "." + colMobileID + " AND "
				+ measuresMobileTable + "." + colMeasure_type_id + " =?", new String[] { String.valueOf(measureTypeId) });

		Mobile allMobiles = new Mobile();

		allMobiles.setMobile_name(ctxt.getString(R.string.all_mobiles));
		mobileList.add(allMobiles);
		while (myMobiles.moveToNext()) {

			Mobile mobile = new Mobile();
			mobile.setMobile_id(myMobiles.getString(myMobiles.getColumnIndex(colMobileID)));
			mobile.setMobile_name(myMobiles.getString(myMobiles.getColumnIndex(colMobile_name)));
			mobile.setMobile_type(myMobiles.getString(myMobiles.getColumnIndex(colMobile_type)));
			mobile.setLast_data(myMobiles.getString(myMobiles.getColumnIndex(colLast_data)));
			mobile.setLast_insert(myMobiles.getString(myMobiles.getColumnIndex(colLast_insert)));
			mobile.setLast_working_insert(myMobiles.getString(myMobiles.getColumnIndex(colLast_working_insert)));
			mobile.setMobile_status(myMobiles.getString(myMobiles.getColumnIndex(colMobile_status)));
			mobile.setMobile_pseudostatus(myMobiles.getString(myMobiles.getColumnIndex(colMobile_pseudostatus)));
			mobile.setField_name(myMobiles.getString(myMobiles.getColumnIndex(colField_name)));
			mobile.setIcon_status_name(myMobiles.getString(myMobiles.getColumnIndex(colIcon_status)));
			mobile.setIcon_pseudostatus_name(myMobiles.getString(myMobiles.getColumnIndex(colIcon_pseudostatus)));
			mobile.setFarm_name(myMobiles.getString(myMobiles.getColumnIndex(colFarm_name)));
			mobile.setTask_name(myMobiles.getString(myMobiles.getColumnIndex(colTask_name)));
			mobile.setFarm_abbr(myMobiles.getString(myMobiles.getColumnIndex(colFarm_abbr)));
			mobile.setField_abbr(myMobiles.getString(myMobiles.getColumnIndex(colField_abbr)));
			mobile.setRfid(myMobiles.getString(myMobiles.getColumnIndex(colRfid)));
			mobile.setClimateData(myMobiles.getString(myMobiles.getColumnIndex(colClimate_data)));
			mobile.setWeather_station_id(myMobiles.getInt(myMobiles.getColumnIndex(colWeather_station_id)));
			mobile.setClimate_intelligent(myMobiles.getInt(myMobiles.getColumnIndex(colClimate_intelligent)) == 1);
			mobile.setIcon_id(myMobiles.getInt(myMobiles.getColumnIndex(colIcon_id)));
			mobileList.add(mobile);

		}
		myMobiles.close();
		Collections.sort(mobileList);
		return mobileList;
	}

	/**
	 * Returns every measure type ordered by name. SQLite's default BINARY collation compares
	 * bytes, so names that start with an upper-case letter sort before lower-case ones.
	 */
	public ArrayList<Measure> getAllMeasures() {
		ArrayList<Measure> measureList = new ArrayList<Measure>();
		Cursor myMeasures = db.rawQuery("SELECT * FROM " + measuresTable + " ORDER BY " + colMeasure_type_name + " ASC", null);
		while (myMeasures.moveToNext()) {
			Measure ms = new Measure();
			ms.setId(myMeasures.getInt(myMeasures.getColumnIndex(colMeasure_type_id)));
			ms.setName(myMeasures.getString(myMeasures.getColumnIndex(colMeasure_type_name)));
			measureList.add(ms);
		}
		myMeasures.close();
		return measureList;
	}

	/**
	 * Returns icons keyed by id; because id is the primary key, each row gives one entry. Unlike
	 * getIcon, the stored text goes unrendered into the path field.
	 */
	public HashMap<Integer,Icon> getAllIcons() {
		HashMap<Integer,Icon> icons = new HashMap<Integer,Icon>();
		Cursor mIcons = db.rawQuery("SELECT * FROM " + iconsTable, null);
		while (mIcons.moveToNext()) {
			Icon icon = new Icon();
			icon.setHeight(mIcons.getFloat(mIcons.getColumnIndex(colHeight)));
			icon.setWidth(mIcons.getFloat(mIcons.getColumnIndex(colWidth)));
			icon.setName(mIcons.getString(mIcons.getColumnIndex(colIcon_filename)));
			icon.setPath(mIcons.getString(mIcons.getColumnIndex(colIcon)));
			icon.setAnchorType(mIcons.getString(mIcons.getColumnIndex(colAnchor_type)));
			icon.setId(mIcons.getInt(mIcons.getColumnIndex(colID)));
			icons.put(icon.getId(), icon);
		}
		mIcons.close();
		return icons;
	}

	/**
	 * Empties every table except measures and farms. Measure types are removed separately by
	 * clearTableMeasures, and no method in this class deletes farm rows.
	 */
	public void clearTables() {
		db.delete(placemarksTable, null, null);
		db.delete(mobilesTable, null, null);
		db.delete(measuresMobileTable, null, null);
		db.delete(stationsTable, null, null);
		db.delete(notificationsTable, null, null);
		db.delete(iconsTable, null, null);
	}

	/**
	 * Deletes every measure type. Readings in measures_by_mobile are left as they are.
	 */
	public void clearTableMeasures() {
		db.delete(measuresTable, null, null);

	}

	/**
	 * Returns every reading stored for the mobile in query order; the list is empty when there are
	 * none.
	 */
	public ArrayList<MeasureMobile> getMeasureByMobile(Mobile mobile) {
		ArrayList<MeasureMobile> measureMobiles = new ArrayList<MeasureMobile>();
		Cursor cursor = db.rawQuery("SELECT * FROM " + measuresMobileTable + " WHERE " + colMobileID + "=?", new String[] { String.valueOf(mobile.getMobile_id()) });
		while (cursor.moveToNext()) {
			MeasureMobile mm = new MeasureMobile();
			mm.setMeasure_color(cursor.getString(cursor.getColumnIndex(colColor)));
			mm.setMeasure_timestamp(cursor.getString(cursor.getColumnIndex(colTimestamp)));
			mm.setMeasure_type(cursor.getInt(cursor.getColumnIndex(colMeasure_type_id)));
			mm.setMeasure_value(cursor.getString(cursor.getColumnIndex(colValue)));
			mm.setMobile_id(cursor.getInt(cursor.getColumnIndex(colMobileID)));
			mm.setMeasure_icon(cursor.getString(cursor.getColumnIndex(colIcon_filename)));
			mm.setMeasure_range(cursor.getString(cursor.getColumnIndex(colRangeName)));
			measureMobiles.add(mm);
		}
		cursor.close();
		return measureMobiles;
	}

	/**
	 * Returns the reading of one measure type for the mobile, or null when none exists. If more
	 * than one row matches, the one read last is returned.
	 */
	public MeasureMobile getMeasureByMobile(Mobile mobile, int type_measure) {
		MeasureMobile mm = null;
		Cursor cursor = db.rawQuery("SELECT * FROM " + measuresMobileTable + " WHERE " + colMobileID + "=? AND " + colMeasure_type_id + "=?",
				new String[] { String.valueOf(mobile.getMobile_id()), String.valueOf(type_measure) });
		while (cursor.moveToNext()) {
			mm = new MeasureMobile();
			mm.setMeasure_color(cursor.getString(cursor.getColumnIndex(colColor)));
			mm.setMeasure_timestamp(cursor.getString(cursor.getColumnIndex(colTimestamp)));
			mm.setMeasure_type(cursor.getInt(cursor.getColumnIndex(colMeasure_type_id)));
			mm.setMeasure_value(cursor.getString(cursor.getColumnIndex(colValue)));
			mm.setMobile_id(cursor.getInt(cursor.getColumnIndex(colMobileID)));
			mm.setMeasure_icon(cursor.getString(cursor.getColumnIndex(colIcon_filename)));
			mm.setMeasure_range(cursor.getString(cursor.getColumnIndex(colRangeName)));
		}
		cursor.close();
		return mm;
	}

	/**
	 * Returns every stored reading for every mobile in query order.
	 */
	public ArrayList<MeasureMobile> getAllMeasureMobiles() {
		ArrayList<MeasureMobile> measureMobiles = new ArrayList<MeasureMobile>();
		Cursor cursor = db.rawQuery("SELECT * FROM " + measuresMobileTable, null);
		while (cursor.moveToNext()) {
			MeasureMobile mm = new MeasureMobile();
			mm.setMeasure_color(cursor.getString(cursor.getColumnIndex(colColor)));
			mm.setMeasure_timestamp(cursor.getString(cursor.getColumnIndex(colTimestamp)));
			mm.setMeasure_type(cursor.getInt(cursor.getColumnIndex(colMeasure_type_id)));
			mm.setMeasure_value(cursor.getString(cursor.getColumnIndex(colValue)));
			mm.setMobile_id(cursor.getInt(cursor.getColumnIndex(colMobileID)));
			mm.setMeasure_range(cursor.getString(cursor.getColumnIndex(colRangeName)));
			measureMobiles.add(mm);
		}
		cursor.close();
		return measureMobiles;
	}

	/**
	 * Upserts by the farm's own id. On insert the id is written explicitly, so the row keeps the
	 * same id as the Farm object.
	 */
	public void saveFarm(Farm farm) {
		if (updateFarm(farm) != 1) {
			ContentValues cv = new ContentValues();
			cv.put(colID, farm.getId());
			cv.put(colName, farm.getName());
			cv.put(colXMax, farm.getX_max());
			cv.put(colYMax, farm.getY_max());
			cv.put(colXMin, farm.getX_min());
			cv.put(colYMin, farm.getY_min());
			db.insert(farmsTable, colID, cv);
		}
	}

	/**
	 * Returns 0 or 1, because id is the primary key. The id is rewritten with the value it is
	 * matched on.
	 */
	public int updateFarm(Farm farm) {
		ContentValues cv = new ContentValues();
		cv.put(colID, farm.getId());
		cv.put(colName, farm.getName());
		cv.put(colXMax, farm.getX_max());
		cv.put(colYMax, farm.getY_max());
		cv.put(colXMin, farm.getX_min());
		cv.put(colYMin, farm.getY_min());
		return db.update(farmsTable, cv, colID + "=?", new String[] { String.valueOf(farm.getId()) });
	}

	/**
	 * Returns the stored farms after a placeholder Farm named with the all_mobiles string. The
	 * list is not sorted, so the placeholder stays at index 0, and an empty table still gives one
	 * entry.
	 */
	public ArrayList<Farm> getAllFarms() {
		ArrayList<Farm> farmList = new ArrayList<Farm>();
		Cursor myFarms = db.rawQuery("SELECT * FROM " + farmsTable, null);
		Farm allFarms = new Farm();
		allFarms.setName(ctxt.getString(R.string.all_mobiles));
		farmList.add(allFarms);
		while (myFarms.moveToNext()) {
			Farm farm = new Farm();
			farm.setId(myFarms.getInt(myFarms.getColumnIndex(colID)));
			farm.setName(myFarms.getString(myFarms.getColumnIndex(colName)));
			// The bounds are VARCHAR columns read with getDouble, which depends on SQLite
			// converting the stored text.
			farm.setX_max(myFarms.getDouble(myFarms.getColumnIndex(colXMax)));
			farm.setY_max(myFarms.getDouble(myFarms.getColumnIndex(colYMax)));
			farm.setX_min(myFarms.getDouble(myFarms.getColumnIndex(colXMin)));
			farm.setY_min(myFarms.getDouble(myFarms.getColumnIndex(colYMin)));
			farmList.add(farm);

		}
		myFarms.close();
		return farmList;
	}

	/**
	 * Always inserts; it does not go through updateNotification, so saving the same alert twice
	 * keeps both rows.
	 */
	public void saveNotification(AlertNotification not) {
		
		ContentValues cv = new ContentValues();
		cv.put(colMobileID, not.getMobile_id());
		cv.put(colMobile_name, not.getMobile_name());
		cv.put(colClimate_condition, not.getClimate_condition());
		cv.put(colClimate_color, not.getClimate_color());
		cv.put(colRelative_moisture_avg, not.getRelative_moisture_avg());
		cv.put(colAir_temp_avg, not.getAir_temp_avg());
		cv.put(colWind_speed_max, not.getWind_speed_max());
		cv.put(colDrop_evaporation, not.getDrop_evaporation());
		cv.put(colDrop_size, not.getDrop_size());
		cv.put(colThermal_inversion, not.getThermal_inversion());
		cv.put(colC_time, not.getC_time());
		cv.put(colField_name, not.getField_name());
		cv.put(colFarm_name, not.getFarm_name());
		cv.put(colTemperature_condition_color, not.getTemperature_condition_color());
		cv.put(colWind_speed_condition_color, not.getWind_speed_condition_color());
		cv.put(colDeltat_condition_color,not.getDeltat_condition_color());
		cv.put(colAlarm_type,not.getAlarm_type());
		cv.put(colWarning_region,not.getWarning_region());
		cv.put(colWarning_region_color,not.getWarning_region_color());
		db.insert(notificationsTable, colID, cv);
		}

	/**
	 * Overwrites 13 columns on every row with the mobile's id. The three condition colors, the
	 * alarm type and the warning region columns are not in the values, so the update leaves them
	 * unchanged. Because a mobile can have several notification rows, all of them get the same
	 * values.
	 */
	public int updateNotification(AlertNotification not) {
		ContentValues cv = new ContentValues();
		cv.put(colMobileID, not.getMobile_id());
		cv.put(colMobile_name, not.getMobile_name());
		cv.put(colClimate_condition, not.getClimate_condition());
		cv.put(colClimate_color, not.getClimate_color());
		cv.put(colRelative_moisture_avg, not.getRelative_moisture_avg());
		cv.put(colAir_temp_avg, not.getAir_temp_avg());
		cv.put(colWind_speed_max, not.getWind_speed_max());
		cv.put(colDrop_evaporation, not.getDrop_evaporation());
		cv.put(colDrop_size, not.getDrop_size());
		cv.put(colThermal_inversion, not.getThermal_inversion());
		cv.put(colC_time, not.getC_time());
		cv.put(colField_name, not.getField_name());
		cv.put(colFarm_name, not.getFarm_name());
		
		return db.update(notificationsTable, cv, colMobileID + "=?", new String[] { String.valueOf(not.getMobile_id()) });
	}

	/**
	 * Newest first by c_time. The column is TEXT, so rows are ordered by string comparison, which
	 * matches time order only when every value uses the same sortable format.
	 */
	public ArrayList<AlertNotification> getAllNotifications() {
		ArrayList<AlertNotification> notificationList = new ArrayList<AlertNotification>();
		Cursor myNotifications = db.rawQuery("SELECT * FROM " + notificationsTable + " ORDER BY " + colC_time + " DESC", null);
		while (myNotifications.moveToNext()) {
			AlertNotification notification = new AlertNotification();
			notification.setId(myNotifications.getInt(myNotifications.getColumnIndex(colID)));
			notification.setMobile_id(myNotifications.getString(myNotifications.getColumnIndex(colMobileID)));
			notification.setMobile_name(myNotifications.getString(myNotifications.getColumnIndex(colMobile_name)));
			notification.setClimate_condition(myNotifications.getString(myNotifications.getColumnIndex(colClimate_condition)));
			notification.setClimate_color(myNotifications.getString(myNotifications.getColumnIndex(colClimate_color)));
			notification.setRelative_moisture_avg(myNotifications.getString(myNotifications.getColumnIndex(colRelative_moisture_avg)));
			notification.setAir_temp_avg(myNotifications.getString(myNotifications.getColumnIndex(colAir_temp_avg)));
			notification.setWind_speed_max(myNotifications.getString(myNotifications.getColumnIndex(colWind_speed_max)));
			notification.setDrop_evaporation(myNotifications.getString(myNotifications.getColumnIndex(colDrop_evaporation)));
			notification.setDrop_size(myNotifications.getString(myNotifications.getColumnIndex(colDrop_size)));
			notification.setThermal_inversion(myNotifications.getString(myNotifications.getColumnIndex(colThermal_inversion)));
			notification.setC_time(myNotifications.getString(myNotifications.getColumnIndex(colC_time)));
			notification.setField_name(myNotifications.getString(myNotifications.getColumnIndex(colField_name)));
			notification.setFarm_name(myNotifications.getString(myNotifications.getColumnIndex(colFarm_name)));
			notification.setTemperature_condition_color(myNotifications.getString(myNotifications.getColumnIndex((colTemperature_condition_color))));
			notification.setWind_speed_condition_color(myNotifications.getString(myNotifications.getColumnIndex((colWind_speed_condition_color))));
			notification.setDeltat_condition_color(myNotifications.getString(myNotifications.getColumnIndex((colDeltat_condition_color))));
			notification.setAlarm_type(myNotifications.getString(myNotifications.getColumnIndex((colAlarm_type))));
			notification.setWarning_region(myNotifications.getString(myNotifications.getColumnIndex((colWarning_region))));
			notification.setWarning_region_color(myNotifications.getString(myNotifications.getColumnIndex((colWarning_region_color))));
			notificationList.add(notification);

		}
		myNotifications.close();
		return notificationList;
	}

	/**
	 * Reads every placemark row for the mobile into a list and returns the first one in query
	 * order, or null when there is none.
	 */
	public Placemark getPlacemarksByMobile(String mobile_id) {

		ArrayList<Placemark> placemarks = new ArrayList<Placemark>();

		Cursor myPlacemarks = db.rawQuery("SELECT * FROM " + placemarksTable + " WHERE "+colMobileID+" =?", new String[] { mobile_id });
		while (myPlacemarks.moveToNext()) {

			Placemark placemark = new Placemark();
			placemark.setMobile_id(myPlacemarks.getString(myPlacemarks.getColumnIndex(colMobileID)));
			placemark.setLon(myPlacemarks.getDouble(myPlacemarks.getColumnIndex(colLon)));
			placemark.setLat(myPlacemarks.getDouble(myPlacemarks.getColumnIndex(colLat)));
			placemark.setTitle(myPlacemarks.getString(myPlacemarks.getColumnIndex(colTitle)));
			placemark.setHtml(myPlacemarks.getString(myPlacemarks.getColumnIndex(colHtml)));
			placemark.setTooltip(myPlacemarks.getString(myPlacemarks.getColumnIndex(colTooltip)));
			placemark.setIcon_status_name(myPlacemarks.getString(myPlacemarks.getColumnIndex(colIcon_status)));
			placemark.setIcon_pseudostatus_name(myPlacemarks.getString(myPlacemarks.getColumnIndex(colIcon_pseudostatus)));
			placemark.setIcon_shadow_filename(myPlacemarks.getString(myPlacemarks.getColumnIndex(colIcon_shadow_filename)));
			placemark.setSize_x(myPlacemarks.getInt(myPlacemarks.getColumnIndex(colSize_x)));
			placemark.setSize_y(myPlacemarks.getInt(myPlacemarks.getColumnIndex(colSize_y)));
			placemark.setAnchor_x(myPlacemarks.getInt(myPlacemarks.getColumnIndex(colAnchor_x)));
			placemark.setAnchor_y(myPlacemarks.getInt(myPlacemarks.getColumnIndex(colAnchor_y)));
			placemark.setSize_shadow_x(myPlacemarks.getInt(myPlacemarks.getColumnIndex(colSize_shadow_x)));
			placemark.setSize_shadow_y(myPlacemarks.getInt(myPlacemarks.getColumnIndex(colSize_shadow_y)));
			placemark.setAnchor_shadow_x(myPlacemarks.getInt(myPlacemarks.getColumnIndex(colAnchor_shadow_x)));
			placemark.setAnchor_shadow_y(myPlacemarks.getInt(myPlacemarks.getColumnIndex(colAnchor_shadow_y)));
			placemark.setColor_status(myPlacemarks.getString(myPlacemarks.getColumnIndex(colColor_status)));
			placemark.setColor_pseudostatus(myPlacemarks.getString(myPlacemarks.getColumnIndex(colColor_pseudostatus)));
			placemark.setIcon_id(myPlacemarks.getInt(myPlacemarks.getColumnIndex(colIcon_id)));
			placemark.setHeading(myPlacemarks.getDouble(myPlacemarks.getColumnIndex(colHeading)));
			placemarks.add(placemark);
		}
		myPlacemarks.close();
		return placemarks.size()>0?placemarks.get(0):null;
	}

}
