// Stand-in for com.google.android.gms.vision.barcode.Barcode (play-services-vision, not served here;
// the served play-services-base/basement 15.0.1 do not hold it): a detected barcode's format and text.
package com.google.android.gms.vision.barcode;

public class Barcode {
    public static final int ALL_FORMATS = 0;
    public static final int QR_CODE = 256;

    public int format;
    public String rawValue;
    public String displayValue;

    public Barcode() {
    }
}
