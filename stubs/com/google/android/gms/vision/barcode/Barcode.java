// Stand-in for Google Play services' vision Barcode: the members that MainActivity reads.
package com.google.android.gms.vision.barcode;

public class Barcode
{
    public static final int QR_CODE = 256;

    public String displayValue;
}
