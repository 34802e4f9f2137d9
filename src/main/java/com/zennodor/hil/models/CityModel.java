package com.zennodor.hil.models;

/**
 * A city as the locations/cities replies give it: an id and a name, both text. The auto-complete
 * rows carry it as their view tag.
 */
public class CityModel {

    private String id;
    private String name;

    public CityModel() {
    }

    public CityModel(String id, String name) {
        this.id = id;
        this.name = name;
    }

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
