package com.zennodor.hil.models;

/**
 * A primary category of a prospect distributor (primary-categories reply): id and name. The
 * spinners put a ("0", "Select") placeholder first.
 */
public class PrimaryCategoryModel {

    private String id;
    private String name;

    public PrimaryCategoryModel(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
