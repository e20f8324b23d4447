/*
 * Holds the drawing data for one map marker as a plain bean: a no-argument constructor, then one
 * getter and one setter per field. Each setter stores its argument as given, with no checks or
 * conversion. Nothing here ties the fields to each other, so any pairing, such as a size with its
 * anchor, is up to the code that reads them.
 */
package com.nordenex.david.models;

/**
 * Map placemark of one mobile: position, texts, icon names, sizes and anchors, colours for the
 * status and pseudostatus modes, icon id and heading. It is matched to its mobile by mobile_id.
 */
public class Placemark {
    /**
     * Kept as text, so a match against a mobile compares strings, not numbers; it is null until
     * set.
     */
    private String mobile_id;
    /**
     * Latitude and longitude default to 0.0 until set, and that is a real point, so an unset
     * placemark looks like one placed at that position.
     */
    private double lat;
    private double lon;
    private String title;
    private String html;
    private String tooltip;
    private String icon_status_name;
    private String icon_pseudostatus_name;
    private String icon_shadow_filename;
    /**
     * Icon size in x and y; both stay 0 until set.
     */
    private int size_x;
    private int size_y;
    /**
     * Anchor point of the icon, kept apart from its size; nothing here keeps the anchor inside the
     * size.
     */
    private int anchor_x;
    private int anchor_y;
    /**
     * Size and anchor of the shadow image, stored apart from the icon's own so the two can differ.
     */
    private int size_shadow_x;
    private int size_shadow_y;
    private int anchor_shadow_x;
    private int anchor_shadow_y;
    /**
     * Colours are kept as strings exactly as given; nothing is parsed here, so a bad colour only
     * shows up where it is read.
     */
    private String color_status;
    private String color_pseudostatus;
    /**
     * Numeric icon id, 0 until set.
     */
    private int icon_id;
    /**
     * Heading is stored unchanged as a double, with no range enforced.
     */
    private double heading;

    /**
     * Every field keeps its Java default of null, 0 or 0.0 until its setter runs.
     */
    public Placemark(){

    }

    public String getMobile_id() {
        return mobile_id;
    }

    public void setMobile_id(String mobile_id) {
        this.mobile_id = mobile_id;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public String getTooltip() {
        return tooltip;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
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

    public String getIcon_shadow_filename() {
        return icon_shadow_filename;
    }

    public void setIcon_shadow_filename(String icon_shadow_filename) {
        this.icon_shadow_filename = icon_shadow_filename;
    }

    public int getSize_x() {
        return size_x;
    }

    public void setSize_x(int size_x) {
        this.size_x = size_x;
    }

    public int getSize_y() {
        return size_y;
    }

    public void setSize_y(int size_y) {
        this.size_y = size_y;
    }

    public int getAnchor_x() {
        return anchor_x;
    }

    public void setAnchor_x(int anchor_x) {
        this.anchor_x = anchor_x;
    }

    public int getAnchor_y() {
        return anchor_y;
    }

    public void setAnchor_y(int anchor_y) {
        this.anchor_y = anchor_y;
    }

    public int getSize_shadow_x() {
        return size_shadow_x;
    }

    public void setSize_shadow_x(int size_shadow_x) {
        this.size_shadow_x = size_shadow_x;
    }

    public int getSize_shadow_y() {
        return size_shadow_y;
    }

    public void setSize_shadow_y(int size_shadow_y) {
        this.size_shadow_y = size_shadow_y;
    }

    public int getAnchor_shadow_x() {
        return anchor_shadow_x;
    }

    public void setAnchor_shadow_x(int anchor_shadow_x) {
        this.anchor_shadow_x = anchor_shadow_x;
    }

    public int getAnchor_shadow_y() {
        return anchor_shadow_y;
    }

    public void setAnchor_shadow_y(int anchor_shadow_y) {
        this.anchor_shadow_y = anchor_shadow_y;
    }

    public String getColor_status() {
        return color_status;
    }

    public void setColor_status(String color_status) {
        this.color_status = color_status;
    }

    public String getColor_pseudostatus() {
        return color_pseudostatus;
    }

    public void setColor_pseudostatus(String color_pseudostatus) {
        this.color_pseudostatus = color_pseudostatus;
    }

    public int getIcon_id() {
        return icon_id;
    }

    public void setIcon_id(int icon_id) {
        this.icon_id = icon_id;
    }

    public double getHeading() {
        return heading;
    }

    public void setHeading(double heading) {
        this.heading = heading;
    }
}
