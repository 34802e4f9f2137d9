/*
 * Four public String fields: cName, cMobile, cId and cType.
 */
package com.zennodor.hil.models;

public class VisitsContactsInfo {

    public String cName, cMobile, cId, cType;
}
