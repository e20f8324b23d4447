package com.nordenex.david.models;

/**
 * Measure type as stored in the measures table: its id and its display name.
 */
public class Measure {
    private int id;
    private String name;

    public Measure(){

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
}
