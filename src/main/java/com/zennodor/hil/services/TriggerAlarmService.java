/*
 * Declares a class with no fields, methods or superclass beyond Object.
 */
package com.zennodor.hil.services;

public class TriggerAlarmService{
}
