package com.zennodor.hil.models;

/**
 * A visit contact (the cName, cMobile, cId and cType of VisitsContactsInfo) as a row of the
 * contacts dialog, plus whether the user ticked it there. Not selected at start.
 */
public class DialogRecVisitsInfo extends VisitsContactsInfo {

    private boolean selected;

    public String getName() {
        return cName;
    }

    public void setName(String name) {
        this.cName = name;
    }

    public String getPhnum() {
        return cMobile;
    }

    public void setPhnum(String phnum) {
        this.cMobile = phnum;
    }

    public String getType() {
        return cType;
    }

    public void setType(String type) {
        this.cType = type;
    }

    public void setId(String id) {
        this.cId = id;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
