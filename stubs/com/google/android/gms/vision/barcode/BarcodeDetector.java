// Stand-in for Google Play services' vision BarcodeDetector: it decodes the QR code in a picture
// with ZXing, QR codes being the one format that MainActivity asks for. A picture with no code gives
// no detections.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class BarcodeDetector extends Detector<Barcode>
{
    @Override
    public SparseArray<Barcode> detect(Bitmap picture)
    {
        SparseArray<Barcode> codes = new SparseArray<>();
        int width = picture.getWidth();
        int height = picture.getHeight();
        int[] pixels = new int[width * height];
        picture.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            Barcode code = new Barcode();
            code.displayValue = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(width, height, pixels)))).getText();
            codes.append(0, code);
        } catch (ReaderException e) {
            // No code in the picture.
        }
        return codes;
    }

    public static class Builder
    {
        public Builder(Context context)
        {
        }

        public Builder setBarcodeFormats(int formats)
        {
            return this;
        }

        public BarcodeDetector build()
        {
            return new BarcodeDetector();
        }
    }
}
