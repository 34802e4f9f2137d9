/*
 * Keeps the session's string values and one boolean under fixed keys in one private
 * SharedPreferences file. Every write uses apply, so the new value can be read at once from memory
 * while the disk write happens later. Each getter must use the same key text as its setter; if the
 * two differ, the getter only ever returns its default. After clearPreferences, every getter
 * returns its default until its value is set again.
 */
package com.zennodor.hil.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's choices and session values, kept in SharedPreferences so that the receivers read
 * what the screens wrote. Setting a value to null removes it. Getters that callers use without a
 * null check give "" for a missing value; the others give null.
 */
public class AppPreferences {

    /**
     * The name of the one file every value is stored in; renaming it leaves the values saved under
     * the old name unread.
     */
    private static final String PREF_NAME = "zennodor_hil_prefs";
    private final SharedPreferences sharedPreferences;

    public AppPreferences(Context context) {
        // Every AppPreferences opens this same named file, whatever Context built it, so what one
        // instance writes the others read.
        sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A null value removes the key instead of storing it, so the getter then returns its default:
     * setFromDate(null) followed by getFromDate() gives "".
     */
    private void put(String key, String value) {
        if (value == null)
            sharedPreferences.edit().remove(key).apply();
        else
            sharedPreferences.edit().putString(key, value).apply();
    }

    /**
     * Removes every key, TripStarted and the stored JSON texts included, so each getter returns
     * its default afterwards.
     */
    public void clearPreferences() {
        sharedPreferences.edit().clear().apply();
    }

    /**
     * The only value stored as a boolean; reading "TripStarted" with getString would throw a
     * ClassCastException.
     */
    public void setTripStarted(boolean tripStarted) {
        sharedPreferences.edit().putBoolean("TripStarted", tripStarted).apply();
    }

    public String getAssociateId() {
        return sharedPreferences.getString("AssociateId", "");
    }

    public void setAssociateId(String associateId) {
        put("AssociateId", associateId);
    }

    public String getMdoId() {
        return sharedPreferences.getString("MdoId", "");
    }

    public void setMdoId(String mdoId) {
        put("MdoId", mdoId);
    }

    public String getAsmId() {
        return sharedPreferences.getString("AsmId", "");
    }

    public void setAsmId(String asmId) {
        put("AsmId", asmId);
    }

    public String getRsmId() {
        return sharedPreferences.getString("RsmId", "");
    }

    public void setRsmId(String rsmId) {
        put("RsmId", rsmId);
    }

    public String getStateheadId() {
        return sharedPreferences.getString("StateheadId", "");
    }

    public void setStateheadId(String stateheadId) {
        put("StateheadId", stateheadId);
    }

    public String getCategory() {
        return sharedPreferences.getString("Category", "");
    }

    public void setCategory(String category) {
        put("Category", category);
    }

    public String getEmpCategory() {
        return sharedPreferences.getString("EmpCategory", "");
    }

    public void setEmpCategory(String empCategory) {
        put("EmpCategory", empCategory);
    }

    public String getFromDate() {
        return sharedPreferences.getString("FromDate", "");
    }

    public void setFromDate(String fromDate) {
        put("FromDate", fromDate);
    }

    public String getToDate() {
        return sharedPreferences.getString("ToDate", "");
    }

    public void setToDate(String toDate) {
        put("ToDate", toDate);
    }

    public String getStateId() {
        return sharedPreferences.getString("StateId", "");
    }

    public void setStateId(String stateId) {
        put("StateId", stateId);
    }

    public String getStateName() {
        return sharedPreferences.getString("StateName", "");
    }

    public void setStateName(String stateName) {
        put("StateName", stateName);
    }

    public String getCityId() {
        return sharedPreferences.getString("CityId", "");
    }

    public void setCityId(String cityId) {
        put("CityId", cityId);
    }

    public String getCityNames() {
        return sharedPreferences.getString("CityNames", "");
    }

    public void setCityNames(String cityNames) {
        put("CityNames", cityNames);
    }

    public String getTripId() {
        return sharedPreferences.getString("TripId", "");
    }

    public void setTripId(String tripId) {
        put("TripId", tripId);
    }

    public String getRank() {
        return sharedPreferences.getString("Rank", "");
    }

    public void setRank(String rank) {
        put("Rank", rank);
    }

    public String getProfileId() {
        return sharedPreferences.getString("ProfileId", "");
    }

    public void setProfileId(String profileId) {
        put("ProfileId", profileId);
    }

    /**
     * From here on the getters default to null, not "": getTimeFrame() before any setTimeFrame
     * returns null, so callers must check for it.
     */
    public String getTimeFrame() {
        return sharedPreferences.getString("TimeFrame", null);
    }

    public void setTimeFrame(String timeFrame) {
        put("TimeFrame", timeFrame);
    }

    public String getTripDate() {
        return sharedPreferences.getString("TripDate", null);
    }

    public void setTripDate(String tripDate) {
        put("TripDate", tripDate);
    }

    public String getTodaysDate() {
        return sharedPreferences.getString("TodaysDate", null);
    }

    public void setTodaysDate(String todaysDate) {
        put("TodaysDate", todaysDate);
    }

    /**
     * The JSON text comes back exactly as it was stored; it is not parsed or checked here.
     */
    public String getAPDFirstJson() {
        return sharedPreferences.getString("APDFirstJson", null);
    }

    public void setAPDFirstJson(String apdFirstJson) {
        put("APDFirstJson", apdFirstJson);
    }

    public String getAPDPipesJson() {
        return sharedPreferences.getString("APDPipesJson", null);
    }

    public void setAPDPipesJson(String apdPipesJson) {
        put("APDPipesJson", apdPipesJson);
    }

    public void setAPDPuttyJson(String apdPuttyJson) {
        put("APDPuttyJson", apdPuttyJson);
    }
}
