package com.zennodor.hil.models;

/**
 * A state as the locations/states replies give it: an id and a name, both text and null until
 * set.
 */
public class StateModel {

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
