/*
 * Prints a document on the built-in printer of the GC068 terminal on the shared worker thread,
 * using Telpo's text sizes and picture conversion. Each line is sent with its alignment: text with
 * accents replaced, and any other content as the picture Telpo.picture makes, skipped when that is
 * null. Every job makes a new SDK printer object and ends with a paper feed.
 */
package com.lanvitix.bgppdv.printer_agent;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import com.gc068.printer.GC068Printer;
import com.lanvitix.bgppdv.Globals;

/**
 * Built-in printer of the 4G GC068 terminal, recognised by "GC068" in Build.MODEL (any case).
 * PrinterAgent.getDriver builds a new instance on every call, so the constructor does no work.
 */
public class _4G_GC068 extends PrinterDriver {
    private static final String TAG = "GC068";
    private static final int PIXELS_WIDTH = 384;

    /**
     * Computed once, when the class loads.
     */
    public static boolean Present = Build.MODEL != null && Build.MODEL.toUpperCase().contains("GC068");

    private final Context context;

    _4G_GC068(Context context) {
        this.context = context;
        Columns = 32;
        BitmapSupport = true;
        PixelsWidth = PIXELS_WIDTH;
    }

    @Override
    public void printDocument(Context context, PrintDocument doc) {
        ThreadPoolManager.getInstance().executeTask(() -> {
            GC068Printer printer = new GC068Printer(this.context);
            for (PrintDocumentLine pdl : doc.Lines) {
                int align = pdl.Alignment == PrintDocumentLine.TEXT_ALIGN.CENTER ? GC068Printer.ALIGN_CENTER
                        : pdl.Alignment == PrintDocumentLine.TEXT_ALIGN.RIGHT ? GC068Printer.ALIGN_RIGHT
                        : GC068Printer.ALIGN_LEFT;

                if (pdl.Content instanceof String) {
                    // The sizes are Telpo's: 24, 32 or 48.
                    printer.printText(Globals.replaceAccents((String) pdl.Content), align, Telpo.getTextSizeInt(pdl.Size));
                } else {
                    Bitmap picture = Telpo.picture(pdl);
                    if (picture != null)
                        printer.printBitmap(picture, align);
                }
            }
            printer.feedPaper(4);
        });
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
