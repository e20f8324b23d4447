/*
 * Models a tracked device with names, status and pseudostatus strings, icon names, last-activity
 * timestamps, location and task labels, and climate settings. It supports sorting, equality,
 * Parcel transfer and a few lookups. compareTo and equals both work on mobile_name only.
 * getPlacemark reaches outside the object through the DataBase from Utils.getDB, and
 * getClimateIntelligent reads the shared static list Utils.aMobiles. getLastDate reduces the best
 * available timestamp to a yyyy-MM-dd string for queries.
 */
package com.nordenex.david.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.nordenex.david.database.DataBase;
import com.nordenex.david.utilities.Utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Mobile implements Parcelable, Comparable<Mobile> {

    private String mobile_name;
    private String mobile_status;
    private String mobile_pseudostatus;
    private String mobile_id;
    private String icon_status_name;
    private String icon_pseudostatus_name;
    /**
     * icon_id is not written by writeToParcel or read by the Parcel constructor, so a Mobile
     * rebuilt from a Parcel has icon_id 0.
     */
    private int icon_id;
    /**
     * Each of these three timestamps must start with a yyyy-MM-dd date for getLastDate to use it.
     */
    private String last_data;
    private String last_insert;
    private String last_working_insert;
    private String mobile_type;
    private String field_name;
    private String farm_name;
    private String task_name;
    private String farm_abbr;
    private String field_abbr;
    private String rfid;
    private String climateData;
    /**
     * Together with a non-null climateData, this flag decides whether the mobile appears in
     * getClimateIntelligent.
     */
    private boolean climate_intelligent;
    private int weather_station_id;

    public Mobile(){
    }

    public int getIcon_id() {
        return icon_id;
    }

    public void setIcon_id(int icon_id) {
        this.icon_id = icon_id;
    }

    public String getMobile_name() {
        return mobile_name;
    }

    public void setMobile_name(String mobile_name) {
        this.mobile_name = mobile_name;
    }

    public String getFarm_name() {
        return farm_name;
    }

    public void setFarm_name(String farm_name) {
        this.farm_name = farm_name;
    }

    public String getTask_name() {
        return task_name;
    }

    public void setTask_name(String task_name) {
        this.task_name = task_name;
    }

    public String getMobile_id() {
        return mobile_id;
    }

    public void setMobile_id(String mobile_id) {
        this.mobile_id = mobile_id;
    }

    /**
     * Returns only the name, so widgets that render items through toString show it; a null name
     * gives null.
     */
    @Override
    public String toString() {
        return mobile_name;
    }

    public String getIcon_status_name() {
        return icon_status_name;
    }

    public void setIcon_status_name(String icon_status_name) {
        this.icon_status_name = icon_status_name;
    }

    public String getIcon_pseudostatus_name() {
        return icon_pseudostatus_name;
    }

    public void setIcon_pseudostatus_name(String icon_pseudostatus_name) {
        this.icon_pseudostatus_name = icon_pseudostatus_name;
    }

    public String getMobile_type() {
        return mobile_type;
    }

    public void setMobile_type(String mobile_type) {
        this.mobile_type = mobile_type;
    }

    public String getField_name() {
        return field_name;
    }

    public void setField_name(String field_name) {
        this.field_name = field_name;
    }

    public String getMobile_status() {
        return mobile_status;
    }

    public void setMobile_status(String mobile_status) {
        this.mobile_status = mobile_status;
    }

    public String getMobile_pseudostatus() {
        return mobile_pseudostatus;
    }

    public void setMobile_pseudostatus(String mobile_pseudostatus) {
        this.mobile_pseudostatus = mobile_pseudostatus;
    }

    public String getLast_data() {
        return last_data;
    }

    public void setLast_data(String last_data) {
        this.last_data = last_data;
    }

    public String getField_abbr() {
        return field_abbr;
    }

    public void setField_abbr(String field_abbr) {
        this.field_abbr = field_abbr;
    }

    public String getFarm_abbr() {
        return farm_abbr;
    }

    public void setFarm_abbr(String farm_abbr) {
        this.farm_abbr = farm_abbr;
    }

    public String getLast_insert() {
        return last_insert;
    }

    public void setLast_insert(String last_insert) {
        this.last_insert = last_insert;
    }

    public String getLast_working_insert() {
        return last_working_insert;
    }

    public void setLast_working_insert(String last_working_insert) {
        this.last_working_insert = last_working_insert;
    }

    public void setRfid(String rfid) {
        this.rfid = rfid;
    }

    public String getRfid() {
        return rfid;
    }

    public String getClimateData() {
        return climateData;
    }

    public void setClimateData(String climateData) {
        this.climateData = climateData;
    }

    public boolean isClimate_intelligent() {
        return climate_intelligent;
    }

    public void setClimate_intelligent(boolean climate_intelligent) {
        this.climate_intelligent = climate_intelligent;
    }

    public int getWeather_station_id() {
        return weather_station_id;
    }

    public void setWeather_station_id(int weather_station_id) {
        this.weather_station_id = weather_station_id;
    }

    /**
     * Fetches the DataBase before checking mobile_id. With a null id it returns null without
     * querying; otherwise it returns whatever getPlacemarksByMobile yields for that id.
     */
    public Placemark getPlacemark(Context app_context) {
        DataBase db = Utils.getDB(app_context);
        if (this.mobile_id == null) {
            return null;
        }
        return db.getPlacemarksByMobile(this.mobile_id);
    }

    /**
     * Field order must match writeToParcel exactly; in both, the pseudostatus icon name comes
     * before the status icon name. The boolean travels as a byte, 1 for true and 0 for false, and
     * any nonzero byte reads back as true.
     */
    protected Mobile(Parcel in) {
        mobile_name = in.readString();
        mobile_id = in.readString();
        icon_pseudostatus_name = in.readString();
        icon_status_name = in.readString();
        mobile_status = in.readString();
        mobile_pseudostatus = in.readString();
        last_data = in.readString();
        last_insert = in.readString();
        last_working_insert = in.readString();
        mobile_type = in.readString();
        field_name = in.readString();
        farm_name = in.readString();
        task_name = in.readString();
        farm_abbr = in.readString();
        field_abbr = in.readString();
        rfid = in.readString();
        climateData = in.readString();
        climate_intelligent = in.readByte() != 0;
        weather_station_id = in.readInt();
    }

    public static final Creator<Mobile> CREATOR = new Creator<Mobile>() {
        @Override
        public Mobile createFromParcel(Parcel in) {
            return new Mobile(in);
        }

        @Override
        public Mobile[] newArray(int size) {
            return new Mobile[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes every field except icon_id, in the same order the Parcel constructor reads them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mobile_name);
        dest.writeString(mobile_id);
        dest.writeString(icon_pseudostatus_name);
        dest.writeString(icon_status_name);
        dest.writeString(mobile_status);
        dest.writeString(mobile_pseudostatus);
        dest.writeString(last_data);
        dest.writeString(last_insert);
        dest.writeString(last_working_insert);
        dest.writeString(mobile_type);
        dest.writeString(field_name);
        dest.writeString(farm_name);
        dest.writeString(task_name);
        dest.writeString(farm_abbr);
        dest.writeString(field_abbr);
        dest.writeString(rfid);
        dest.writeString(climateData);
        dest.writeByte((byte) (climate_intelligent ? 1 : 0));
        dest.writeInt(weather_station_id);
    }

    @Override
    public int compareTo(Mobile mobile) {
        if (this.getMobile_name().equals("Todos") || this.getMobile_name().equals("All") || this.getMobile_name().equals("Tudo")) {
            return -1;
        }
        if (mobile.getMobile_name().equals("Todos") || mobile.getMobile_name().equals("All") || mobile.getMobile_name().equals("Tudo")) {
            return 1;
        }
        return this.getMobile_name().toLowerCase().compareTo((mobile.getMobile_name().toLowerCase()));
    }

    @Override
    public boolean equals(Object o) {
        if(o != null && o instanceof Mobile){
            Mobile mobile = (Mobile)o;
            if(this.mobile_name == null){
                return mobile.mobile_name == null;
            }
            return this.mobile_name.equals(mobile.mobile_name);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Follows equals: mobiles with the same name hash alike.
        return mobile_name == null ? 0 : mobile_name.hashCode();
    }

    /**
     * Retorna la fecha en formato yyyy-MM-dd de la última data que se tuvo del mobile
     * Si se registro alguna medida mientras trabajaba retorna esa
     * Si no, retorna la del último insert
     * Si no, retorna la de last_data
     * Si tampoco, retorna la de hoy
     * @return Un string con la fecha en formato para hacer query
     */
    public String getLastDate() {
        // SimpleDateFormat.parse reads only the leading yyyy-MM-dd part, so a value with a time
        // after the date is cut down to its date. Formatting the parsed Date back gives a
        // zero-padded yyyy-MM-dd string. Only the first non-null field is tried: if it fails to
        // parse, the catch skips the remaining fields and the method returns today's date.
        DateFormat dbFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            if (this.last_working_insert != null) {
                return dbFormat.format(dbFormat.parse(this.last_working_insert));
            }
            if (this.last_insert != null) {
                return dbFormat.format(dbFormat.parse(this.last_insert));
            }
            if (this.last_data != null) {
                return dbFormat.format(dbFormat.parse(this.last_data));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Reached when all three fields are null or a parse fails. It uses the current date in the
        // default time zone.
        return dbFormat.format(new Date());
    }

    /**
     * Scans the shared static Utils.aMobiles and returns a new list, in the same order, of mobiles
     * whose climate flag is set and whose climateData is non-null. The source list is not changed,
     * and an empty source gives an empty list.
     */
    public static ArrayList<Mobile> getClimateIntelligent() {
        ArrayList<Mobile> list = new ArrayList<>();
        for (Mobile mobile: Utils.aMobiles) {
            if (mobile.isClimate_intelligent() && mobile.getClimateData() != null) {
                list.add(mobile);
            }
        }
        return list;
    }
}
