// Stand-in for the Sunmi V1 printer SDK (com.sunmi.impl.V1Printer): the built-in printer. What a committed
// transaction printed is kept in PRINTED, one readable item per call, so a run can read it back.
package com.sunmi.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.sunmi.controller.ICallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class V1Printer {
    public static final List<String> PRINTED = new CopyOnWriteArrayList<>();
    private final List<String> transaction = new ArrayList<>();
    private ICallback callback;

    public V1Printer(Context context) {
    }

    public void setCallback(ICallback callback) {
        this.callback = callback;
    }

    public synchronized void beginTransaction() {
        transaction.clear();
    }

    public synchronized void commitTransaction() {
        PRINTED.addAll(transaction);
        transaction.clear();
        if (callback != null) callback.onRunResult(true);
    }

    public synchronized void setAlignment(int alignment) {
        transaction.add("ALIGN " + alignment);
    }

    public synchronized void setFontSize(float size) {
        transaction.add("SIZE " + size);
    }

    public synchronized void printText(String text) {
        transaction.add("TEXT " + text);
    }

    public synchronized void printQRCode(String data, int size) {
        transaction.add("QR " + size + " " + data);
    }

    public synchronized void printBitmap(Bitmap bitmap) {
        transaction.add("BITMAP " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }
}
