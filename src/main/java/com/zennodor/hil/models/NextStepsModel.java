package com.zennodor.hil.models;

/**
 * A next step for a prospect distributor (next-steps reply): id and name. The spinners put a
 * ("0", "Select") placeholder first.
 */
public class NextStepsModel {

    private String id;
    private String name;

    public NextStepsModel(String id, String name) {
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
