/*
 * Stand-in for the Mobile Vision Barcode, because the vision library is not served and its
 * detector needs a device camera. It carries what a scan hands to
 * BarcodeReader.BarcodeReaderListener; the app reads only displayValue (SubPlantScanQRFragment).
 */
package com.google.android.gms.vision.barcode;

/**
 * One code read by the scanner.
 */
public class Barcode {

    /**
     * The code's value as it is shown to a user.
     */
    public String displayValue;

    public Barcode() {
    }
}
