/*
 * Declares an empty class that has no fields or methods.
 */
package com.zennodor.hil.backgroundtask;

public class JSONParser {
}
