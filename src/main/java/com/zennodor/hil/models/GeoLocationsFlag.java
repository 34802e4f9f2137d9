/*
 * Holds one customer's coordinates, id, type, name and category, plus a boolean flag. Everything
 * is fixed at construction except the flag, which setStatus can change later.
 */
package com.zennodor.hil.models;

/**
 * Data Model to store a customer's Lat longs and its status flag
 *
 */

public class GeoLocationsFlag {

    private Double lat;

    private Double lng;

    private String custID,custType,custName,custCategory;

    private boolean status;

    /**
     * Arguments run status, id, type, category, name, then lat and lng; category comes before
     * name, unlike the field order, so a swapped pair of strings compiles and goes unnoticed.
     */
    public GeoLocationsFlag(boolean status, String custID, String custType, String custCategory, String custName, Double lat, Double lng){
        this.status = status;
        this.custID = custID;
        this.custType = custType;
        this.custName = custName;
        this.custCategory = custCategory;
        this.lat = lat;
        this.lng = lng;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public boolean getStatus() {
        return status;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLng() {
        return lng;
    }

    public String getCustID() { return custID; }

    public String getCustType() { return custType; }

    public String getCustName() { return custName; }

    public String getCustCategory() { return custCategory; }
}
