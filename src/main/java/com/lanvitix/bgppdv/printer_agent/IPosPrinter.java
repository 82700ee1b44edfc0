/*
 * Drives a built-in printer that is reached through a bound Android service, turning a
 * PrintDocument into a series of remote calls. The constructor binds the service and registers a
 * status receiver. connectService fills mIPosPrinterService later, so isPresent() and printing
 * work only once binding has finished. printDocument runs on a pool thread: for each line it sets
 * the alignment, then prints text, a QR code, a bitmap or a divider drawn as a bitmap, and it ends
 * with one perform-print call. destroy() must get a context that can undo both the binding and the
 * receiver registration.
 */
package com.lanvitix.bgppdv.printer_agent;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.iposprinter.iposprinterservice.IPosPrinterCallback;
import com.iposprinter.iposprinterservice.IPosPrinterService;

import java.text.Normalizer;

public class IPosPrinter extends PrinterDriver {
    final private static String TAG = "IPosPrinter";

    /**
     * Holds the most recently built instance; each new IPosPrinter overwrites it.
     */
    public static IPosPrinter INSTANCE;

    private final Context context;

    /**
     * SMALL and NORMAL share 24, so only LARGE and XLARGE change the printed size.
     */
    private final static int FONT_SIZE_SMALL = 24;
    private final static int FONT_SIZE_NORMAL = 24;
    private final static int FONT_SIZE_LARGE = 32;
    private final static int FONT_SIZE_XLARGE = 48;

    /**
     * Width in dots of every bitmap built here, such as the divider; it is also reported through
     * PixelsWidth and getPixelsWith().
     */
    private final static int PIXELS_WIDTH = 384;

    private final String PRINTER_NORMAL_ACTION = "com.iposprinter.iposprinterservice.NORMAL_ACTION";
    private final String PRINTER_PAPERLESS_ACTION = "com.iposprinter.iposprinterservice.PAPERLESS_ACTION";
    private final String PRINTER_PAPEREXISTS_ACTION = "com.iposprinter.iposprinterservice.PAPEREXISTS_ACTION";
    private final String PRINTER_THP_HIGHTEMP_ACTION = "com.iposprinter.iposprinterservice.THP_HIGHTEMP_ACTION";
    private final String PRINTER_THP_NORMALTEMP_ACTION = "com.iposprinter.iposprinterservice.THP_NORMALTEMP_ACTION";
    private final String PRINTER_MOTOR_HIGHTEMP_ACTION = "com.iposprinter.iposprinterservice.MOTOR_HIGHTEMP_ACTION";
    private final String PRINTER_BUSY_ACTION = "com.iposprinter.iposprinterservice.BUSY_ACTION";
    private final String PRINTER_CURRENT_TASK_PRINT_COMPLETE_ACTION =
            "com.iposprinter.iposprinterservice.CURRENT_TASK_PRINT_COMPLETE_ACTION";

    /**
     * Last value read from the service; getPrinterStatus() returns it unchanged when the remote
     * call fails.
     */
    private int printerStatus = 0;

    private IPosPrinterService mIPosPrinterService = null;
    private IPosPrinterCallback callback = null;

    public IPosPrinter(Context pContext) {
        context = pContext;
        BitmapSupport = true;
        Columns = 32;
        PixelsWidth = PIXELS_WIDTH;

        if (!"".equals(Build.DEVICE))
            PRINTER_INTENSITY = 4;

        SharedPreferences sp = context.getSharedPreferences("printer",
                Context.MODE_PRIVATE);
        // The stored "intensity" preference replaces the earlier assignment; when no preference is
        // saved the value is 4.
        PRINTER_INTENSITY = sp.getInt("intensity", 4);
        SUPPORTS_INTENSITY_CONTROL = true;

        // Both callback methods only log, and printDocument never checks the results of the remote
        // calls.
        callback = new IPosPrinterCallback.Stub() {
            @Override
            public void onRunResult(boolean isSuccess) throws RemoteException {
                Log.i(TAG, "result:" + isSuccess + "\n");
            }

            @Override
            public void onReturnString(String result) throws RemoteException {
                Log.i(TAG, "result:" + result + "\n");
            }
        };

        Intent intent = new Intent();
        intent.setPackage("com.iposprinter.iposprinterservice");
        intent.setAction("com.iposprinter.iposprinterservice.IPosPrintService");

        // Binding is asynchronous, so mIPosPrinterService stays null until
        // connectService.onServiceConnected runs.
        context.bindService(intent, connectService, Context.BIND_AUTO_CREATE);

        IntentFilter printerStatusFilter = new IntentFilter();
        printerStatusFilter.addAction(PRINTER_NORMAL_ACTION);
        printerStatusFilter.addAction(PRINTER_PAPERLESS_ACTION);
        printerStatusFilter.addAction(PRINTER_PAPEREXISTS_ACTION);
        printerStatusFilter.addAction(PRINTER_THP_HIGHTEMP_ACTION);
        printerStatusFilter.addAction(PRINTER_THP_NORMALTEMP_ACTION);
        printerStatusFilter.addAction(PRINTER_MOTOR_HIGHTEMP_ACTION);
        printerStatusFilter.addAction(PRINTER_BUSY_ACTION);
        context.registerReceiver(IPosPrinterStatusListener, printerStatusFilter);

        INSTANCE = this;
    }

    /**
     * True only while the service is bound and has not been disconnected.
     */
    boolean isPresent() { return mIPosPrinterService != null; }

    public void destroy(Context pContext) {
        pContext.unbindService(connectService);
        pContext.unregisterReceiver(IPosPrinterStatusListener);
    }

    /**
     * Refreshes printerStatus from the service and returns it; on a RemoteException it returns the
     * previous cached value, which starts at 0.
     */
    public int getPrinterStatus() {
        Log.i(TAG, "***** printerStatus" + printerStatus);
        try {
            printerStatus = mIPosPrinterService.getPrinterStatus();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "#### printerStatus" + printerStatus);
        return printerStatus;
    }

    private final ServiceConnection connectService = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Wraps the binder in the remote interface; every later call in printDocument goes
            // through this reference.
            mIPosPrinterService = IPosPrinterService.Stub.asInterface(iBinder);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mIPosPrinterService = null;
        }
    };

    private final BroadcastReceiver IPosPrinterStatusListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A broadcast without an action returns here, because a switch on a null String would
            // throw.
            if (action == null) {
                Log.d(TAG, "IPosPrinterStatusListener onReceive action = null");
                return;
            }
            Log.d(TAG, "IPosPrinterStatusListener action = " + action);
            switch (action) {
                case PRINTER_NORMAL_ACTION:
                    break;
                case PRINTER_PAPERLESS_ACTION:
                    break;
                case PRINTER_PAPEREXISTS_ACTION:
                    break;
                case PRINTER_THP_HIGHTEMP_ACTION:
                    break;
                case PRINTER_THP_NORMALTEMP_ACTION:
                    break;
                case PRINTER_MOTOR_HIGHTEMP_ACTION:
                    break;
                case PRINTER_BUSY_ACTION:
                    break;
                case PRINTER_CURRENT_TASK_PRINT_COMPLETE_ACTION:
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void printDocument(Context context, PrintDocument pData) {
        ThreadPoolManager.getInstance().executeTask(
                () -> {
                    try {
                        mIPosPrinterService.printerInit(callback);
                        // Print depth comes from PRINTER_INTENSITY, which the constructor loads
                        // from preferences.
                        mIPosPrinterService.setPrinterPrintDepth(PRINTER_INTENSITY, callback);

                        for (PrintDocumentLine pdl : pData.Lines) {
                            // The enum ordinal is passed as the alignment code, so the declaration
                            // order of TEXT_ALIGN decides the value the service receives.
                            mIPosPrinterService.setPrinterPrintAlignment(pdl.Alignment.ordinal(), callback);

                            if (pdl.Content instanceof String) {
                                String lineContent = (String)pdl.Content;
                                // An empty line is sent as a space plus a newline rather than a
                                // bare newline.
                                if (lineContent.length() == 0)
                                    lineContent = " ";
                                // Accents are stripped before printing, and the line size is
                                // mapped through getTextSizeInt.
                                mIPosPrinterService.printSpecifiedTypeText(replaceAccents(lineContent)+"\n", "",
                                        getTextSizeInt(pdl.Size), callback);
                            }
                            else if (pdl.Content instanceof QRCodeData) {
                                mIPosPrinterService.printQRCode(((QRCodeData)pdl.Content).Content, 10, 1, callback);
                            }
                            else if (pdl.Content instanceof Bitmap) {
                                Bitmap oldBmp = (Bitmap)pdl.Content;
                                // The original is drawn over a mutable ARGB_8888 copy that has
                                // been erased to white, so transparent pixels become white; a
                                // bitmap with a transparent background prints on white.
                                Bitmap newBmp = oldBmp.copy(Bitmap.Config.ARGB_8888, true);
                                newBmp.eraseColor(Color.WHITE);

                                Canvas newCanvas = new Canvas(newBmp);
                                newCanvas.drawBitmap(oldBmp, 0,0, new Paint());

                                mIPosPrinterService.printBitmap(pdl.Alignment.ordinal(),
                                        10, newBmp, callback);
                            }
                            else if (pdl.Content instanceof PrintDocumentDivider) {
                                // The 384 by 2 bitmap spans the full print width.
                                Bitmap divBM = Bitmap.createBitmap(PIXELS_WIDTH, 2, Bitmap.Config.ARGB_8888);
                                Canvas c = new Canvas(divBM);
                                Paint divW = new Paint();
                                divW.setColor(Color.BLACK);
                                c.drawLine(0, 2, PIXELS_WIDTH, 0, divW);

                                mIPosPrinterService.printBitmap(pdl.Alignment.ordinal(), 16, divBM, callback);
                            }
                        }

                        mIPosPrinterService.printerPerformPrint(160, callback);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
        );
    }

    @Override
    public String getTag() { return TAG; }

    /**
     * Maps the line size to a font size; any value not listed, including NORMAL, gets
     * FONT_SIZE_NORMAL.
     */
    private static int getTextSizeInt(PrintDocumentLine.TEXT_SIZE pSize) {
        switch (pSize) {
            case SMALL: return FONT_SIZE_SMALL;
            case LARGE: return FONT_SIZE_LARGE;
            case XLARGE: return FONT_SIZE_XLARGE;
        }
        return FONT_SIZE_NORMAL;
    }

    /**
     * NFKD splits "é" into "e" plus a combining acute accent, and the loop drops the mark, leaving
     * "e". Compatibility characters are also split, so the "ﬁ" ligature becomes "fi".
     */
    static String replaceAccents(String input) {
        String result = input;

        result = Normalizer.normalize(result, Normalizer.Form.NFKD);
        StringBuilder sb = new StringBuilder();
        final int len = result.length();

        int idx = 0;
        while(idx < len){
            // Walking by code point keeps surrogate pairs together, so characters outside the
            // basic plane are copied whole.
            final int c = result.codePointAt(idx);
            idx += Character.charCount(c);
            // Remove Mark_Spacing and Mark_NonSpacing.
            final int t = Character.getType(c);
            if (t == Character.COMBINING_SPACING_MARK || t == Character.NON_SPACING_MARK){
                continue;
            }
            sb.appendCodePoint(c);
        }
        return sb.toString();
    }

    @Override
    public int getPixelsWith() { return PIXELS_WIDTH; }
}
