package com.lanvitix.bgppdv.printer_agent;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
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
                    printer.printText(Globals.replaceAccents((String) pdl.Content), align, getTextSizeInt(pdl.Size));
                } else if (pdl.Content instanceof QRCodeData) {
                    printer.printBitmap(((QRCodeData) pdl.Content).encodeAsBitmap(300, 300), align);
                } else if (pdl.Content instanceof Bitmap) {
                    Bitmap source = (Bitmap) pdl.Content;
                    Bitmap bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(Color.WHITE);
                    new Canvas(bitmap).drawBitmap(source, 0, 0, null);
                    printer.printBitmap(bitmap, align);
                } else if (pdl.Content instanceof PrintDocumentDivider) {
                    Bitmap divider = Bitmap.createBitmap(PIXELS_WIDTH, 2, Bitmap.Config.ARGB_8888);
                    divider.eraseColor(Color.BLACK);
                    printer.printBitmap(divider, align);
                }
            }
            printer.feedPaper(4);
        });
    }

    private static int getTextSizeInt(PrintDocumentLine.TEXT_SIZE size) {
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
