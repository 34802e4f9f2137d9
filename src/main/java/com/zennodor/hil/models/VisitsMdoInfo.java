/*
 * Only a name and an id, both public Strings.
 */
package com.zennodor.hil.models;

public class VisitsMdoInfo {
   public String dName;
   public String dID;
}
