package com.nordenex.david.models;

/**
 * Weather station row. station_id is the local autoincrement id of the stations table, and
 * info_station keeps the whole JSON object the server sent for the station.
 */
public class Station {
    private int station_id;
    private String info_station;
    private String weather_station_abbreviation;

    public Station(){

    }

    public int getStation_id() {
        return station_id;
    }

    public void setStation_id(int station_id) {
        this.station_id = station_id;
    }

    public String getInfo_station() {
        return info_station;
    }

    public void setInfo_station(String info_station) {
        this.info_station = info_station;
    }

    public String getWeather_station_abbreviation() {
        return weather_station_abbreviation;
    }

    public void setWeather_station_abbreviation(String weather_station_abbreviation) {
        this.weather_station_abbreviation = weather_station_abbreviation;
    }
}
