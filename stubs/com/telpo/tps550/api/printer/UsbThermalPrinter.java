// Stand-in for the Telpo printer SDK (com.telpo.tps550.api.printer.UsbThermalPrinter): the built-in
// printer of Telpo terminals, driven through a native library. Only the members printer_agent.Telpo
// calls. What a job printed is kept in PRINTED, one readable item per call, so a run can read it back.
package com.telpo.tps550.api.printer;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UsbThermalPrinter {
    public static final int ALGIN_LEFT = 0;
    public static final int ALGIN_MIDDLE = 1;
    public static final int ALGIN_RIGHT = 2;

    public static final List<String> PRINTED = new CopyOnWriteArrayList<>();
    private final StringBuilder buffer = new StringBuilder();

    public UsbThermalPrinter(Context context) {
    }

    public void start(int mode) {
    }

    public void stop() {
    }

    public void setAlgin(int align) {
        PRINTED.add("ALIGN " + align);
    }

    public void setTextSize(int size) {
        PRINTED.add("SIZE " + size);
    }

    public void addString(String text) {
        buffer.append(text).append('\n');
    }

    public void printString() {
        PRINTED.add("TEXT " + buffer);
        buffer.setLength(0);
    }

    public void printLogo(Bitmap bitmap, boolean isBuffer) {
        PRINTED.add("BITMAP " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    public void walkPaper(int lines) {
        PRINTED.add("FEED " + lines);
    }
}
