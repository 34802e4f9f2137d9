package com.zennodor.hil.models;

/**
 * This is a modal class for VRD
 * data result
 *
 */
public class VRDModel {
    /**
     * A title and value pair, both held as text and null until set.
     */
    public String title, value;

}
