/*
 * Describes a map icon by id, name, image path, size and an anchor code, and turns that code into
 * a pair of fractional anchor coordinates. Width and height are stored as floats.
 */
package com.nordenex.david.models;

import android.graphics.Bitmap;

import androidx.core.util.Pair;

public class Icon {
    int id;
    String name;
    String path;
    float width;
    float height;
    String anchorType;

    public Icon(){

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public String getAnchorType() {
        return anchorType;
    }

    public void setAnchorType(String anchorType) {
        this.anchorType = anchorType;
    }

    /**
     * Returns a pair of fractions between 0 and 1 for the anchor code; for example, "se" gives (1,
     * 1) and "n" gives (0.5, 0). The switch matches strings case-sensitively, so "SE" or any
     * unlisted code falls to the default (0.5, 0.5).
     */
    public Pair<Float, Float> getAnchor(Bitmap bitmap){
        switch (this.anchorType){
            case "nw":
                return new Pair<>(0f, 0f);
            case "n":
                return new Pair<>(0.5f, 0f);
            case "ne":
                return new Pair<>(1f, 0f);
            case "e":
                return new Pair<>(1f, 0.5f);
            case "se":
                return new Pair<>(1f, 1f);
            case "s":
                return new Pair<>(0.5f, 1f);
            case "sw":
                return new Pair<>(0f, 1f);
            case "o":
                return new Pair<>(0f, 0.5f);
            default:
                return new Pair<>(0.5f, 0.5f);
        }
    }
}
