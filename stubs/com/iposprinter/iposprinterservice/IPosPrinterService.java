// Stand-in for the iPosPrinter service AIDL (com.iposprinter.iposprinterservice.IPosPrinterService),
// local binder only: asInterface gives the service object itself, and null for any other binder.
package com.iposprinter.iposprinterservice;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPosPrinterService extends IInterface {
    int getPrinterStatus() throws RemoteException;

    void printerInit(IPosPrinterCallback callback) throws RemoteException;

    void setPrinterPrintDepth(int depth, IPosPrinterCallback callback) throws RemoteException;

    void setPrinterPrintAlignment(int alignment, IPosPrinterCallback callback) throws RemoteException;

    void printSpecifiedTypeText(String text, String typeface, int fontsize, IPosPrinterCallback callback) throws RemoteException;

    void printQRCode(String data, int modulesize, int mErrorCorrectionLevel, IPosPrinterCallback callback) throws RemoteException;

    void printBitmap(int alignment, int bitmapSize, Bitmap mBitmap, IPosPrinterCallback callback) throws RemoteException;

    void printerPerformPrint(int feedlines, IPosPrinterCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IPosPrinterService {
        private static final String DESCRIPTOR = "com.iposprinter.iposprinterservice.IPosPrinterService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A generated AIDL asInterface wraps a binder with no local interface in a Proxy; this
         * gives null instead, and without onTransact a remote caller is not served either.
         */
        public static IPosPrinterService asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof IPosPrinterService ? (IPosPrinterService) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
