/*
 * Public string fields for a retailer's id, name, mobile, city id and state id.
 */
package com.zennodor.hil.models;

public class APRModel {
    public String retailerID,retailerName,retailerMobile,retailerCityId,retailerStateId;

}
