/*
 * Prints a document on a built-in printer through the V1Printer library, whose callbacks only log
 * results. Each document is sent on a pooled background thread inside one transaction. For each
 * line the alignment is set, then text is printed with accents replaced and a font size chosen
 * from the line size, or a QR code or bitmap is printed followed by a newline. Four extra newlines
 * feed paper before the commit.
 */
package com.lanvitix.bgppdv.printer_agent;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.lanvitix.bgppdv.Globals;
import com.sunmi.controller.ICallback;
import com.sunmi.impl.V1Printer;

public class SunmiDriver extends PrinterDriver {
    private final V1Printer printer;
    Context context;
    private static final String TAG = "Sunmi";

    /**
     * Columns, bitmap support and pixel width are fields of the parent driver; the callback only
     * logs, so print errors are not reported back to callers.
     */
    SunmiDriver(Context context) {
        super();
        Columns = 32;
        BitmapSupport = true;
        PixelsWidth = 200;
        printer = new V1Printer(context);
        this.context = context;
        printer.setCallback(new ICallback() {
            @Override
            public void onRunResult(boolean isSuccess) {

                Log.i(TAG, "onRunResult:" + isSuccess);

            }

            @Override
            public void onReturnString(String value) {

                Log.i(TAG, "onReturnString:" + value);

            }

            @Override
            public void onRaiseException(int code, String msg) {

                Log.i(TAG, "onRaiseException:" + code + ":" + msg);

            }
        });
    }

    @Override
    public void printDocument(final Context context, final PrintDocument document) {

        // Returns at once; printing happens on the pool thread, so the caller learns nothing about
        // success.
        ThreadPoolManager.getInstance().executeTask(() -> {

            printer.beginTransaction();
            for (PrintDocumentLine pdl : document.Lines) {
                // Alignment codes 0, 1 and 2 map to left, center and right; for any other
                // alignment no call is made and the previous setting stays.
                switch (pdl.Alignment) {
                    case LEFT:
                        printer.setAlignment(0);
                        break;
                    case CENTER:
                        printer.setAlignment(1);
                        break;
                    case RIGHT:
                        printer.setAlignment(2);
                        break;
                }

                // Content of any other type is skipped without output.
                if (pdl.Content instanceof String) {
                    String line = (String) pdl.Content;
                    printer.setFontSize(getTextSizeInt(pdl.Size));
                    printer.printText(
                            Globals.replaceAccents(line) + '\n');
                } else if (pdl.Content instanceof QRCodeData) {
                    printer.printQRCode(((QRCodeData)pdl.Content).Content, 300);
                    printer.printText("\n");
                } else if (pdl.Content instanceof Bitmap) {
                    printer.printBitmap((Bitmap)pdl.Content);
                    printer.printText("\n");
                }
            }

            printer.printText("\n");
            printer.printText("\n");
            printer.printText("\n");
            printer.printText("\n");
            printer.commitTransaction();
        });
    }

    /**
     * Sizes collapse to two values: SMALL, NORMAL and any other size give 24, while LARGE and
     * XLARGE give 48.
     */
    private static int getTextSizeInt(PrintDocumentLine.TEXT_SIZE fontSize) {
        switch (fontSize) {
            case LARGE:
                return FONT_SIZE_LARGE;
            case XLARGE:
                return FONT_SIZE_XLARGE;
            default:
                return FONT_SIZE_SMALL;
        }
    }

    private static final int PIXELS_WIDTH = 384;
    private static final int FONT_SIZE_SMALL = 24;
    private static final int FONT_SIZE_NORMAL = 24;
    private static final int FONT_SIZE_LARGE = 48;
    private static final int FONT_SIZE_XLARGE = 48;

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public int getPixelsWith() {
        return PIXELS_WIDTH;
    }
}
