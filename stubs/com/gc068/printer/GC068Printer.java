// Stand-in for the built-in printer SDK of the "4G GC068" terminal. No such library is available
// here, so its API is only what printer_agent._4G_GC068 calls. What was printed is kept in
// PRINTED, one readable item per call, so a run can read it back.
package com.gc068.printer;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GC068Printer {
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_RIGHT = 2;

    public static final List<String> PRINTED = new CopyOnWriteArrayList<>();

    public GC068Printer(Context context) {
    }

    public void printText(String text, int align, int size) {
        PRINTED.add("TEXT " + align + " " + size + " " + text);
    }

    public void printBitmap(Bitmap bitmap, int align) {
        PRINTED.add("BITMAP " + align + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    public void feedPaper(int lines) {
        PRINTED.add("FEED " + lines);
    }
}
