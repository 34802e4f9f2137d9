package com.zennodor.hil.models;

/**
 * One employee choice of the filter dialog: the employee's id and name. Only the name is read
 * back; the id stays with the name it came with.
 */
public class RoleModel {

    private String id;
    private String name;

    public RoleModel(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
