/*
 * Carries a farm's name, id and four Double bounds, and implements Parcelable so Android can pass
 * it between components. writeToParcel and the Parcel constructor must use the same field order
 * (name, id, x_max, y_max, x_min, y_min), because a Parcel stores values without keys. toString
 * returns only the name, so any widget that renders items through toString shows the farm name.
 */
package com.nordenex.david.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Farm implements Parcelable {
    private String name;
    private int id;
    private Double x_max;
    private Double y_max;
    private Double x_min;
    private Double y_min;

    public Farm(){

    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setX_max(Double x_max) {
        this.x_max = x_max;
    }

    public Double getX_max() {
        return x_max;
    }

    public void setY_max(Double y_max) {
        this.y_max = y_max;
    }

    public Double getY_max() {
        return y_max;
    }

    public void setX_min(Double x_min) {
        this.x_min = x_min;
    }

    public Double getX_min() {
        return x_min;
    }

    public void setY_min(Double y_min) {
        this.y_min = y_min;
    }

    public Double getY_min() {
        return y_min;
    }

    @Override
    public String toString() {
        return this.name;
    }


    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding or reordering a field
     * means changing both methods together, or values land in the wrong fields.
     */
    protected Farm(Parcel in) {
        name = in.readString();
        id = in.readInt();
        x_max = in.readDouble();
        y_max = in.readDouble();
        x_min = in.readDouble();
        y_min = in.readDouble();
    }

    /**
     * Android's Parcelable mechanism looks up this static field to rebuild Farm objects and arrays
     * from a Parcel.
     */
    public static final Creator<Farm> CREATOR = new Creator<Farm>() {
        @Override
        public Farm createFromParcel(Parcel in) {
            return new Farm(in);
        }

        @Override
        public Farm[] newArray(int size) {
            return new Farm[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(id);
        dest.writeDouble(x_max);
        dest.writeDouble(y_max);
        dest.writeDouble(x_min);
        dest.writeDouble(y_min);
    }
}
