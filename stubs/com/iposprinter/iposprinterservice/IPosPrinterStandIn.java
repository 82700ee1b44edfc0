// Stand-in for the iPosPrinter printer service itself: a local IPosPrinterService that keeps what it was
// asked to print in printed, one readable item per call. A run can register it as the bound service, e.g.
// shadowOf(app).setComponentNameAndServiceForBindService(name, new IPosPrinterStandIn()).
package com.iposprinter.iposprinterservice;

import android.graphics.Bitmap;
import android.os.RemoteException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IPosPrinterStandIn extends IPosPrinterService.Stub {
    public final List<String> printed = new CopyOnWriteArrayList<>();

    private void add(String item, IPosPrinterCallback callback) throws RemoteException {
        printed.add(item);
        // Every call succeeds at once here; the real service can report failure.
        if (callback != null) callback.onRunResult(true);
    }

    public int getPrinterStatus() {
        // Fixed 0 here, where the real service reports the printer's current state.
        return 0;
    }

    public void printerInit(IPosPrinterCallback callback) throws RemoteException {
        add("INIT", callback);
    }

    public void setPrinterPrintDepth(int depth, IPosPrinterCallback callback) throws RemoteException {
        add("DEPTH " + depth, callback);
    }

    public void setPrinterPrintAlignment(int alignment, IPosPrinterCallback callback) throws RemoteException {
        add("ALIGN " + alignment, callback);
    }

    public void printSpecifiedTypeText(String text, String typeface, int fontsize, IPosPrinterCallback callback) throws RemoteException {
        // The typeface argument is dropped from the record.
        add("TEXT " + fontsize + " " + text, callback);
    }

    public void printQRCode(String data, int modulesize, int mErrorCorrectionLevel, IPosPrinterCallback callback) throws RemoteException {
        add("QR " + modulesize + " " + mErrorCorrectionLevel + " " + data, callback);
    }

    public void printBitmap(int alignment, int bitmapSize, Bitmap mBitmap, IPosPrinterCallback callback) throws RemoteException {
        add("BITMAP " + alignment + " " + bitmapSize + " " + mBitmap.getWidth() + "x" + mBitmap.getHeight(), callback);
    }

    public void printerPerformPrint(int feedlines, IPosPrinterCallback callback) throws RemoteException {
        add("PRINT " + feedlines, callback);
    }
}
