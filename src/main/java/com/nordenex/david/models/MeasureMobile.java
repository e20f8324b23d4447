/*
 * Holds one measurement for a device: its value, colour, timestamp, icon, type code and range. All
 * fields are Strings except the int device id and the int type. The class implements Parcelable so
 * a record can travel between Android components. The Parcel constructor and writeToParcel must
 * keep one shared field order.
 */
package com.nordenex.david.models;

import android.os.Parcel;
import android.os.Parcelable;

public class MeasureMobile implements Parcelable {
    /**
     * The declaration order here differs from the Parcel order, which puts timestamp before
     * colour. The Parcel code, not this list, defines the order on the wire.
     */
    private String measure_value;
    private String measure_color;
    private String measure_timestamp;
    private int mobile_id;
    private String measure_icon;
    private int measure_type;
    private String measure_range;

    public MeasureMobile(){

    }

    public String getMeasure_value() {
        return measure_value;
    }

    public void setMeasure_value(String measure_value) {
        this.measure_value = measure_value;
    }

    public String getMeasure_icon() {
        return measure_icon;
    }

    public void setMeasure_icon(String measure_icon) {
        this.measure_icon = measure_icon;
    }

    public String getMeasure_color() {
        return measure_color;
    }

    public void setMeasure_color(String measure_color) {
        this.measure_color = measure_color;
    }

    public String getMeasure_timestamp() {
        return measure_timestamp;
    }

    public void setMeasure_timestamp(String measure_timestamp) {
        this.measure_timestamp = measure_timestamp;
    }

    public int getMeasure_type() {
        return measure_type;
    }

    public void setMeasure_type(int measure_type) {
        this.measure_type = measure_type;
    }

    public int getMobile_id() {
        return mobile_id;
    }

    public void setMobile_id(int mobile_id) {
        this.mobile_id = mobile_id;
    }

    public String getMeasure_range() {
        return measure_range;
    }

    public void setMeasure_range(String measure_range) {
        this.measure_range = measure_range;
    }

    /**
     * Reads value, timestamp, colour, mobile_id, type, icon and range, matching writeToParcel one
     * for one. Any mismatch would put later values into the wrong fields.
     */
    protected MeasureMobile(Parcel in) {
        measure_value = in.readString();
        measure_timestamp = in.readString();
        measure_color = in.readString();
        mobile_id = in.readInt();
        measure_type = in.readInt();
        measure_icon = in.readString();
        measure_range = in.readString();
    }

    /**
     * Android uses this static creator to rebuild single records and arrays from a Parcel.
     */
    public static final Creator<MeasureMobile> CREATOR = new Creator<MeasureMobile>() {
        @Override
        public MeasureMobile createFromParcel(Parcel in) {
            return new MeasureMobile(in);
        }

        @Override
        public MeasureMobile[] newArray(int size) {
            return new MeasureMobile[size];
        }
    };

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(measure_value);
        dest.writeString(measure_timestamp);
        dest.writeString(measure_color);
        dest.writeInt(mobile_id);
        dest.writeInt(measure_type);
        dest.writeString(measure_icon);
        dest.writeString(measure_range);
    }
}
