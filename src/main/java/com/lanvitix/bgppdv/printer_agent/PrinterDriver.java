/*
 * Base type for printer drivers: subclasses supply a tag, a print method and a pixel width. The
 * intensity, column, width and bitmap settings are static, so all drivers share them, and the
 * PagSeguro constructor overwrites them for everyone.
 */
package com.lanvitix.bgppdv.printer_agent;

import android.content.Context;

public abstract class PrinterDriver {

    public static int PRINTER_INTENSITY = 10;  // Calor dos pontos de impressão.
    public static boolean SUPPORTS_INTENSITY_CONTROL = false;

    public int getPrinterIntensity() {
        return PRINTER_INTENSITY;
    }

    public void setPrinterIntensity(int intensity) {
        PRINTER_INTENSITY = intensity;
    }

    public boolean getSuppotsPrinterIntensity() {
        return SUPPORTS_INTENSITY_CONTROL;
    }

    public static int Columns = 50;
    public static int PixelsWidth = 384;
    public static boolean BitmapSupport = false;

    public abstract String getTag();

    public abstract void printDocument(Context context, PrintDocument doc);

    public abstract int getPixelsWith();

}
