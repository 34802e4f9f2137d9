package com.zennodor.hil.models;

/**
 * A current stage of a prospect distributor (current-stages reply): id and name. The spinners put a
 * ("0", "Select") placeholder first.
 */
public class CurrentStatusModel {

    private String id;
    private String name;

    public CurrentStatusModel(String id, String name) {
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
