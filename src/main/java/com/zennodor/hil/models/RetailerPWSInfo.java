/*
 * Five public String fields; rCheckIns is text, so parse it before counting.
 */
package com.zennodor.hil.models;

public class RetailerPWSInfo {
    public String rName, rId, rMobile, rCheckIns, rClass;
}
