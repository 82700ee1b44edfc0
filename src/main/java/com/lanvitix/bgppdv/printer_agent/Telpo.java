/*
 * Prints a document on the built-in USB thermal printer of Telpo terminals through its SDK, one
 * line at a time, on the shared worker thread. Text lines get their alignment, a size from
 * getTextSizeInt, and accents replaced. QR codes, dividers and bitmaps become pictures through
 * picture, which the GC068 driver also uses. The job ends with a paper feed and a stop, and any
 * exception in it is only printed.
 */
package com.lanvitix.bgppdv.printer_agent;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;

import com.lanvitix.bgppdv.Globals;
import com.telpo.tps550.api.printer.UsbThermalPrinter;

/**
 * Built-in printer of Telpo terminals. PrinterAgent.init constructs it once; only on a device whose
 * Build.MANUFACTURER is "Telpo" (any case) does it open the SDK and become INSTANCE.
 */
public class Telpo extends PrinterDriver {
    private static final String TAG = "Telpo";
    private static final int PIXELS_WIDTH = 384;

    /**
     * Set only by the constructor on a Telpo device; on other devices they stay false and null,
     * and printer stays null.
     */
    public static boolean isPresent = false;
    public static Telpo INSTANCE;

    private UsbThermalPrinter printer;

    Telpo(Context context) {
        if (!"telpo".equalsIgnoreCase(Build.MANUFACTURER))
            return;

        printer = new UsbThermalPrinter(context);
        // 32 columns across 384 pixels gives 12 pixels per column.
        Columns = 32;
        BitmapSupport = true;
        PixelsWidth = PIXELS_WIDTH;

        INSTANCE = this;
        isPresent = true;
    }

    @Override
    public void printDocument(Context context, PrintDocument doc) {
        // printDocument returns before printing starts; jobs run one after another on the single
        // worker, and their errors never reach the caller.
        ThreadPoolManager.getInstance().executeTask(() -> {
            try {
                printer.start(0);
                for (PrintDocumentLine pdl : doc.Lines) {
                    printer.setAlgin(pdl.Alignment == PrintDocumentLine.TEXT_ALIGN.CENTER ? UsbThermalPrinter.ALGIN_MIDDLE
                            : pdl.Alignment == PrintDocumentLine.TEXT_ALIGN.RIGHT ? UsbThermalPrinter.ALGIN_RIGHT
                            : UsbThermalPrinter.ALGIN_LEFT);

                    if (pdl.Content instanceof String) {
                        printer.setTextSize(getTextSizeInt(pdl.Size));
                        printer.addString(Globals.replaceAccents((String) pdl.Content));
                        printer.printString();
                    } else {
                        Bitmap picture = picture(pdl);
                        if (picture != null)
                            printer.printLogo(picture, false);
                    }
                }
                printer.walkPaper(20);
                printer.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * The picture a QR code, bitmap (on white paper) or divider line prints as; null for text.
     */
    static Bitmap picture(PrintDocumentLine pdl) {
        if (pdl.Content instanceof QRCodeData)
            return ((QRCodeData) pdl.Content).encodeAsBitmap(300, 300);
        if (pdl.Content instanceof PrintDocumentDivider) {
            // A full-width black bar 2 pixels high.
            Bitmap divider = Bitmap.createBitmap(PIXELS_WIDTH, 2, Bitmap.Config.ARGB_8888);
            divider.eraseColor(Color.BLACK);
            return divider;
        }
        if (!(pdl.Content instanceof Bitmap))
            return null;
        Bitmap source = (Bitmap) pdl.Content;
        // The source is drawn onto a white ARGB copy, so its transparent areas print as blank
        // paper.
        Bitmap bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        new Canvas(bitmap).drawBitmap(source, 0, 0, null);
        return bitmap;
    }

    /**
     * LARGE gives 32 and XLARGE 48; every other size, NORMAL included, gives 24.
     */
    static int getTextSizeInt(PrintDocumentLine.TEXT_SIZE size) {
        switch (size) {
            case LARGE:
                return 32;
            case XLARGE:
                return 48;
            default:
                return 24;
        }
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public int getPixelsWith() {
        return PIXELS_WIDTH;
    }
}
