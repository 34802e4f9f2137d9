/*
 * Holds a name and three achieved-target values, all as Strings, behind plain getters and setters
 * with no checks.
 */
package com.zennodor.hil.models;

/**
 * This is a modal class for Sales
 * target data result.
 *
 */

public class SalesTargetModel {
    /**
     * Achieved values are kept as text, so any percentage or number must be parsed by the caller.
     */
    private String primaryTargetsAchieved;
    private String secondaryTargetsAchieved;
    /**
     * The spelling teritory appears in both field and accessor names, so callers must use that
     * spelling.
     */
    private String teritoryTargetsAchieved;
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrimaryTargetsAchieved() {
        return primaryTargetsAchieved;
    }

    public void setPrimaryTargetsAchieved(String primaryTargetsAchieved) {
        this.primaryTargetsAchieved = primaryTargetsAchieved;
    }

    public String getSecondaryTargetsAchieved() {
        return secondaryTargetsAchieved;
    }

    public void setSecondaryTargetsAchieved(String secondaryTargetsAchieved) {
        this.secondaryTargetsAchieved = secondaryTargetsAchieved;
    }

    public String getTeritoryTargetsAchieved() {
        return teritoryTargetsAchieved;
    }

    public void setTeritoryTargetsAchieved(String teritoryTargetsAchieved) {
        this.teritoryTargetsAchieved = teritoryTargetsAchieved;
    }
}
