/*
 * Fields are public yet also have accessors whose names drop the p prefix, e.g. setID writes pId
 * and setPClass writes pClass.
 */
package com.zennodor.hil.models;

public class ViewPlumInfo {
    public String pName, pId, pNumber, pCategory,pClass;
    /**
     * Sales is a double, unlike the Strings elsewhere, and reads 0.0 until setSales is called.
     */
    public double pSales;

    /**
     * Each setter assigns one field directly, with no validation.
     */
    public void setName(String qName) {
        this.pName = qName;
    }

    public String getName() {
        return pName;
    }

    public void setID(String qId) {
        this.pId = qId;
    }

    public String getID() {
        return pId;
    }

    public void setNumber(String qNumber) {
        this.pNumber = qNumber;
    }

    public String getNumber() {
        return pNumber;
    }

    public void setSales(double qSales) {
        this.pSales = qSales;
    }

    public double getSales() {
        return pSales;
    }

    public void setCategory(String qCategory) {
        this.pCategory = qCategory;
    }

    public String getCategory() {
        return pCategory;
    }

    public void setPClass(String qPlumberClass) {
        this.pClass = qPlumberClass;
    }

    public String getPClass() {
        return pClass;
    }

}
