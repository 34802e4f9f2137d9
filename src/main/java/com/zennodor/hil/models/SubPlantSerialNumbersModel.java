package com.zennodor.hil.models;

import java.io.Serializable;

/**
 * One scanned or typed coupon serial and the colour its list row gets: "green", "red" or
 * "black". Serializable, as lists of it travel in Intent extras.
 */
public class SubPlantSerialNumbersModel implements Serializable {

    private String serialNumber;
    private String status;

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
