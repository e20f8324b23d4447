/*
 * Holds one alert notification as a mutable bean and stores or loads such records through the
 * DataBase returned by Utils.getDB. The bean carries a device's identity, climate readings, colour
 * codes, location names and alarm details. Callers fill it field by field through setters, then
 * save passes the whole object to DataBase.saveNotification. The static all method returns
 * whatever list DataBase.getAllNotifications builds. Every reading, including the averages,
 * maximum and time, is kept as a String, so this class never parses, range-checks or converts
 * anything.
 */
package com.nordenex.david.models;

import android.content.Context;
import android.util.Log;

import com.nordenex.david.database.DataBase;
import com.nordenex.david.utilities.Utils;

import java.util.ArrayList;

public class AlertNotification {

    /**
     * Stays 0 on a new instance until setId is called.
     */
    private int id;
    /**
     * The device id is a String here, while MeasureMobile keeps its mobile_id as an int, so values
     * must be converted when matching the two.
     */
    private String mobile_id;
    private String mobile_name;
    private String climate_condition;
    private String climate_color;
    /**
     * From here through c_time every reading is raw text. A caller that needs a number must parse
     * it and handle null or non-numeric text itself.
     */
    private String relative_moisture_avg;
    private String air_temp_avg;
    private String wind_speed_max;
    private String drop_evaporation;
    private String drop_size;
    private String thermal_inversion;
    private String c_time;
    private String field_name;
    private String farm_name;
    /**
     * Colour strings are stored exactly as given; nothing here checks their format.
     */
    private String temperature_condition_color;
    private String deltat_condition_color;
    private String wind_speed_condition_color;
    private String alarm_type;
    private String warning_region;
    private String warning_region_color;

    public AlertNotification() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMobile_id() {
        return mobile_id;
    }

    public void setMobile_id(String mobile_id) {
        this.mobile_id = mobile_id;
    }

    public String getMobile_name() {
        return mobile_name;
    }

    public void setMobile_name(String mobile_name) {
        this.mobile_name = mobile_name;
    }

    public String getClimate_condition() {
        return climate_condition;
    }

    public void setClimate_condition(String climate_condition) {
        this.climate_condition = climate_condition;
    }

    public String getClimate_color() {
        return climate_color;
    }

    public void setClimate_color(String climate_color) {
        this.climate_color = climate_color;
    }

    public String getRelative_moisture_avg() {
        return relative_moisture_avg;
    }

    public void setRelative_moisture_avg(String relative_moisture_avg) {
        this.relative_moisture_avg = relative_moisture_avg;
    }

    public String getAir_temp_avg() {
        return air_temp_avg;
    }

    public void setAir_temp_avg(String air_temp_avg) {
        this.air_temp_avg = air_temp_avg;
    }

    public String getWind_speed_max() {
        return wind_speed_max;
    }

    public void setWind_speed_max(String wind_speed_max) {
        this.wind_speed_max = wind_speed_max;
    }

    public String getDrop_evaporation() {
        return drop_evaporation;
    }

    public void setDrop_evaporation(String drop_evaporation) {
        this.drop_evaporation = drop_evaporation;
    }

    public String getDrop_size() {
        return drop_size;
    }

    public void setDrop_size(String drop_size) {
        this.drop_size = drop_size;
    }

    public String getThermal_inversion() {
        return thermal_inversion;
    }

    public void setThermal_inversion(String thermal_inversion) {
        this.thermal_inversion = thermal_inversion;
    }

    public String getC_time() {
        return c_time;
    }

    public void setC_time(String c_time) {
        this.c_time = c_time;
    }

    public String getField_name() {
        return field_name;
    }

    public void setField_name(String field_name) {
        this.field_name = field_name;
    }

    public String getFarm_name() {
        return farm_name;
    }

    public void setFarm_name(String farm_name) {
        this.farm_name = farm_name;
    }

    /**
     * Looks up the DataBase for the given Context and passes this object to saveNotification. Any
     * Exception thrown by the save is caught and only logged under tag "db" with its message
     * appended. The caller therefore gets no signal that the row was not stored.
     */
    public void save(Context app_context) {
        DataBase db = Utils.getDB(app_context);

        try {
            db.saveNotification(this);
        } catch (Exception e) {
            Log.d("db", e.getMessage() + " Problema guandando notificación");
        }
    }

    /**
     * Nothing is cached, so each call asks the DataBase for the full list again. Exceptions from
     * getAllNotifications are not caught here, unlike in save.
     */
    public static ArrayList<AlertNotification> all(Context app_context) {
        DataBase db = Utils.getDB(app_context);
        return db.getAllNotifications();
    }

    public void setTemperature_condition_color(String temperature_condition_color) {
        this.temperature_condition_color = temperature_condition_color;
    }

    public String getTemperature_condition_color() {
        return temperature_condition_color;
    }

    public void setDeltat_condition_color(String deltat_condition_color) {
        this.deltat_condition_color = deltat_condition_color;
    }

    public String getDeltat_condition_color() {
        return deltat_condition_color;
    }

    public void setWind_speed_condition_color(String wind_speed_condition_color) {
        this.wind_speed_condition_color = wind_speed_condition_color;
    }

    public String getWind_speed_condition_color() {
        return wind_speed_condition_color;
    }

    public String getAlarm_type() {
        return alarm_type;
    }

    public void setAlarm_type(String alarm_type) {
        this.alarm_type = alarm_type;
    }

    public String getWarning_region() {
        return warning_region;
    }

    public void setWarning_region(String warning_region) {
        this.warning_region = warning_region;
    }

    public String getWarning_region_color() {
        return warning_region_color;
    }

    public void setWarning_region_color(String warning_region_color) {
        this.warning_region_color = warning_region_color;
    }
}
