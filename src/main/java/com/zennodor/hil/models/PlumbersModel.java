/*
 * Carries one plumber's details and figures through getter and setter pairs, each reading or
 * writing a single field. Every value, including counts, sales and purchase amounts, is a String,
 * so callers parse before any arithmetic. It implements Serializable, so instances can be written
 * whole through Java serialization.
 */
package com.zennodor.hil.models;

import java.io.Serializable;

public class PlumbersModel implements Serializable {
    /**
     * Fields are package-private, so classes in the models package can reach them without the
     * accessors.
     */
    String plumberId;
    String plumberName;
    String plumberSales;
    /**
     * Field name is singular but its accessors are getRetailersCount and setRetailersCount.
     */
    String retailerCount;
    String plumberMobileNumber;
    String classType;
    String lastCouponRedeemed;
    /**
     * Totals and amounts stay as text, so a value such as 1500 must be parsed to a number before
     * summing.
     */
    String totalCouponsRedeemed;
    String totalPurchaseAmount;
    String plumbersAttended;
    String retailersMapped;
    String feedback;

    public String getPlumberId() {
        return plumberId;
    }

    /**
     * Stores the id exactly as given; no null or format check happens here or in any other setter.
     */
    public void setPlumberId(String id) {
        this.plumberId = id;
    }

    public String getPlumberName() {
        return plumberName;
    }

    public void setPlumberName(String plumberName) {
        this.plumberName = plumberName;
    }

    public String getPlumberSales() {
        return plumberSales;
    }

    /**
     * The parameter is named numbers, but it is stored as the plumber's sales text.
     */
    public void setPlumberSales(String numbers) {
        this.plumberSales = numbers;
    }

    public String getRetailersCount() {
        return retailerCount;
    }

    public void setRetailersCount(String retailerCount) {
        this.retailerCount = retailerCount;
    }

    public String getPlumberMobileNumber() {
        return plumberMobileNumber;
    }

    public void setPlumberMobileNumber(String plumberMobileNumber) {
        this.plumberMobileNumber = plumberMobileNumber;
    }

    public String getClassType() {
        return classType;
    }

    public void setClassType(String classType) {
        this.classType = classType;
    }

    public String getLastCouponRedeemed() {
        return lastCouponRedeemed;
    }

    public void setLastCouponRedeemed(String lastCouponRedeemed) {
        this.lastCouponRedeemed = lastCouponRedeemed;
    }

    public String getTotalCouponsRedeemed() {
        return totalCouponsRedeemed;
    }

    public void setTotalCouponsRedeemed(String totalCouponsRedeemed) {
        this.totalCouponsRedeemed = totalCouponsRedeemed;
    }

    public String getTotalPurchaseAmount() {
        return totalPurchaseAmount;
    }

    public void setTotalPurchaseAmount(String totalPurchaseAmount) {
        this.totalPurchaseAmount = totalPurchaseAmount;
    }

    public void setPlumbersAttended(String plumbersAttended) {
        this.plumbersAttended = plumbersAttended;
    }

    public String getPlumbersAttended() {
        return plumbersAttended;
    }

    public String getRetailersMapped() {
        return retailersMapped;
    }

    public void setRetailersMapped(String retailersMapped) {
        this.retailersMapped = retailersMapped;
    }

    public String getFeedback() {
        return feedback;
    }

    public void setFeedback(String feedback) {
        this.feedback = feedback;
    }
}
