/*
 * Wraps a string and renders it as a QR code with ZXing, either as an ARGB bitmap or as a
 * row-major array of color ints. Both return null when encoding fails.
 */
package com.lanvitix.bgppdv.printer_agent;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

public class QRCodeData {

    public String Content;

    QRCodeData(String content)
    {
        Content = content;
    }

    public Bitmap encodeAsBitmap(int w, int h) {
        return encodeAsBitmap(w,h, Color.WHITE);
    }

    public Bitmap encodeAsBitmap(int w, int h, int background)
    {
        BitMatrix result;
        try {
            // w and h are the requested size; the actual dimensions are read back from the matrix
            // rather than assumed, and no encode hints are passed.
            result = new MultiFormatWriter().encode(Content, BarcodeFormat.QR_CODE, w, h, null);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return null;
        } catch (WriterException e) {
            return null;
        }
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Pixels are stored row-major at index y*width+x; for example, on a 200-wide matrix
            // the point (5,2) lands at 405.
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : background;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A stride equal to width matches the row-major layout filled above.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Fills the same array as encodeAsBitmap but with a fixed white background, returning raw
     * colors without building a Bitmap.
     */
    public int[] encodeAsBitMatrix(int w, int h)
    {

        BitMatrix result;
        try {
            result = new MultiFormatWriter().encode(Content, BarcodeFormat.QR_CODE, w, h, null);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return null;
        } catch (WriterException e) {
            return null;
        }
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return pixels;
    }
}
