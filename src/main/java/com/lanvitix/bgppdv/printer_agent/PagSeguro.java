/*
 * Drives a Bluetooth receipt printer through the Datecs printer API. printDocument shows a
 * progress dialog and, when neither a connector nor a connect thread exists, starts a background
 * thread that retries connecting once a second until a printer is created or the listener
 * declines. Once connected, doPrintDocument turns each PrintDocumentLine into size and alignment
 * commands followed by text or a rasterized image. It then feeds paper, beeps, flushes and calls
 * stop, so each print opens and closes its own connection. The printer, connection and dialog
 * state live in fields that the UI thread and the connect thread share.
 */
package com.lanvitix.bgppdv.printer_agent;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.datecs.android.bluetooth.BluetoothConnector;
import com.datecs.api.printer.Printer;
import com.datecs.api.printer.PrinterInformation;
import com.datecs.api.printer.ProtocolAdapter;
import com.lanvitix.bgppdv.Globals;
import com.lanvitix.bgppdv.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import zj.com.customize.sdk.Other;

public class PagSeguro extends PrinterDriver {


    private static final String TAG = "";

    /**
     * Static, so every instance's connect thread uses the value from the most recently constructed
     * instance.
     */
    private static String connectionString = "connection_string";
    /**
     * Static and shared across instances; the connect loop treats a non-null value after
     * connectBth as success.
     */
    private static Printer mPrinter;
    private Thread mConnectThread;
    private BluetoothConnector mBthConnector;
    private PrinterInformation mPrinterInfo;
    private ProgressDialog btDialog = null;
    /**
     * Set by the dialog's cancel button, reset by each printDocument call, and read by onRetry to
     * end the retry loop.
     */
    private boolean cancelPrint = false;

    private static final int PIXELS_WIDTH = 384;
    /**
     * These values go into the last byte of the size command sent before each line; SMALL has no
     * case in getTextSizeInt and falls through to NORMAL.
     */
    private static final int FONT_SIZE_SMALL = 0;
    private static final int FONT_SIZE_NORMAL = 0;
    private static final int FONT_SIZE_LARGE = 1;
    private static final int FONT_SIZE_XLARGE = 34;
    Context context;

    public static boolean isPresent()
    {
        return Globals.isPagSeguro();
    }

    /**
     * Overwrites the static Columns, PixelsWidth and BitmapSupport of PrinterDriver, so creating
     * this driver changes them for every driver; the connector starts null, so the first
     * printDocument call connects.
     */
    PagSeguro(Context _context, String connection_string)
    {
        super();
        context = _context;
        connectionString = connection_string;
        mPrinter = null;
        mConnectThread = null;
        Printer.setDebug(true);
        Columns = 32;
        PixelsWidth = PagSeguro.PIXELS_WIDTH;
        BitmapSupport = true;
    }

    /**
     * Closes the printer before the Bluetooth connector and clears each reference, so the next
     * printDocument call reconnects.
     */
    protected void stop()
    {
        // Close printer and free resources.
        if (mPrinter != null)
        {
            mPrinter.close();
            mPrinter = null;
        }
        // Close connection and free resources.
        if (mBthConnector != null)
        {
            try
            {
                mBthConnector.close();
                mBthConnector = null;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * True once connectBth has read printer information at least once.
     */
    public boolean isOnline() {
        return mPrinterInfo != null;
    }

    /**
     * onRetry decides whether to try again after a failed attempt; onConnected reports that a
     * printer now exists.
     */
    public interface ConnectThreadInterface
    {
        public boolean onRetry(int count, int errorCode, String message);
        public void onConnected();
    }

    /**
     * Builds the thread but does not start it, so the caller must call start. The thread is also
     * kept in mConnectThread, which printDocument checks before starting a second loop.
     */
    private Thread getConnectThread(final DPP250.ConnectThreadInterface connectListener)
    {
        Printer.setDebug(true);
        mConnectThread = new Thread()
        {
            @Override
            public void run()
            {
                if (!connectionString.startsWith(""))
                    throw new IllegalArgumentException("Unsupported connection string");
                // Drops the first six characters of the connection string and uses the rest as the
                // Bluetooth address.
                String address = connectionString.substring(6);

                int count = 0;
                // With a null listener the loop keeps retrying until a printer is created.
                while (true)
                {
                    mBthConnector = null;
                    connectBth(address);

                    if (mPrinter != null)
                    {   // If printer is connected notify listener and exit.
                        if (connectListener != null)
                            connectListener.onConnected();
                        break;
                    }

                    // If the listener declines another retry finish the loop.
                    if (connectListener != null && !connectListener.onRetry(count++, -1, null)) {
                        // Declining releases resources and clears mConnectThread, so a later
                        // printDocument call can start a new loop.
                        PagSeguro.this.stop();
                        mConnectThread = null;
                        break;
                    }

                    // Cleanup all previously allocated resources.
                    try { mBthConnector.close(); } catch (Exception e) { e.printStackTrace(); }
                    try { mPrinter.close(); } catch (Exception e) { e.printStackTrace(); }

                    // Wait a time before next retry...
                    try { Thread.sleep(1000); } catch (InterruptedException e) { e.printStackTrace(); }
                }
            }
        };

        return mConnectThread;
    }

    /**
     * Any IOException from connecting or creating the printer is printed and swallowed; the loop
     * finds out the result by checking mPrinter afterward, and mPrinterInfo is only refreshed when
     * no exception occurred.
     */
    private void connectBth(String address)	{
        try {
            // Connect to bluetooth printer device.
            mBthConnector = BluetoothConnector.getConnector(context);
            // Closes any earlier connection held by the connector before opening a new one to the
            // address.
            mBthConnector.close();
            mBthConnector.connect(address);
            if(mBthConnector != null){
                // Initialize printer.
                mPrinter = getPrinter(mBthConnector.getInputStream(), mBthConnector.getOutputStream());
            }

        }
        catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // getPrinterInfo swallows its own IOException and returns null, so mPrinterInfo can be
        // null even with a connected printer.
        mPrinterInfo = getPrinterInfo();
    }


    /**
     * When the adapter reports its protocol enabled, the printer talks over channel 1; otherwise
     * it uses the raw Bluetooth streams directly.
     */
    private Printer getPrinter(InputStream in, OutputStream out) throws IOException {
        Printer prt;
        ProtocolAdapter protocolAdapter = new ProtocolAdapter(in, out);
        if (protocolAdapter.isProtocolEnabled()) {
            // Printer channel
            ProtocolAdapter.Channel channel = protocolAdapter.getChannel(1);
            InputStream pin = channel.getInputStream();
            OutputStream pout = channel.getOutputStream();
            prt = new Printer(pin, pout);
        } else {
            prt = new Printer(in, out);
        }

        return prt;
    }

    private PrinterInformation getPrinterInfo() {
        PrinterInformation ret = null;
        try {
            ret = mPrinter.getInformation();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns -1 when the device has no Bluetooth adapter, 1 when the adapter is already on, and 0
     * after asking an off adapter to enable, which does not wait for it to turn on.
     */
    private int checkBt() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        int res = -1;
        if(adapter != null) {
            if (adapter.isEnabled()) {
                res = 1;
            } else {
                adapter.enable();
                res = 0;
            }
        }
        return res;
    }

    public String getTag()
    {
        return "";
    }

    /**
     * Must run on the UI thread with an Activity context, because it creates a dialog and later
     * casts context to Activity. The dialog is built once and reused; if a connector or connect
     * thread already exists, this call only updates the dialog message and starts no print.
     */
    public void printDocument(final Context context, final PrintDocument pData)
    {
        cancelPrint = false;
        if (btDialog == null)
        {
            btDialog = new ProgressDialog(context);

            btDialog.setTitle(context.getString(R.string.aguarde_));
            btDialog.setButton(DialogInterface.BUTTON_NEGATIVE,context.getString(R.string.cancelar),
                    (dialog, which) -> {
                        // Clearing btDialog makes the next printDocument call build a new dialog;
                        // the running loop stops at its next onRetry.
                        cancelPrint = true;
                        btDialog = null;
                    });

            btDialog.show();
        }
        btDialog.setMessage(context.getString(R.string.imprimindo_));

        if (mBthConnector == null && mConnectThread == null) {
            getConnectThread(new DPP250.ConnectThreadInterface() {
                public boolean onRetry(int count, int errorCode, String message) {
                    Log.d(TAG, "Retry - Error:" + errorCode + ", " + message + " - " + count + " tentativas");
                    if (cancelPrint) return false;
                    String txt = context.getString(R.string.imprimindo_);
                    ((Activity) context).runOnUiThread(() -> { if (btDialog != null) btDialog.setMessage(txt); });
                    return (cancelPrint) ? false : true;
                }

                public void onConnected() {
                    try {
                        // Printing happens on the connect thread; an IOException from any printer
                        // write jumps to the catch below.
                        doPrintDocument(pData);
                        ((Activity) context).runOnUiThread(() -> {
                            try {
                                if (btDialog!=null)
                                    btDialog.dismiss();
                            } catch (Exception e) {
                            }
                            btDialog = null;
                        });
                        // Called from inside the connect thread itself; run leaves its loop once
                        // onConnected returns.
                        mConnectThread.interrupt();
                        mConnectThread = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // doPrintDocument may have failed before its own stop call, so resources
                        // are released here.
                        stop();
                        mConnectThread = null;
                        ((Activity) context).runOnUiThread(() -> {
                            if (btDialog != null) btDialog.dismiss();
                            btDialog = null;
                            Toast.makeText(context, R.string.erro_ao_acessar_a_impressora_1, Toast.LENGTH_SHORT).show();
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * For example, LARGE gives 1 and XLARGE gives FONT_SIZE_XLARGE, while SMALL and NORMAL both
     * give 0.
     */
    private static int getTextSizeInt(PrintDocumentLine.TEXT_SIZE size)
    {
        switch (size)
        {
            case LARGE:
                return FONT_SIZE_LARGE;
            case XLARGE:
                return FONT_SIZE_XLARGE;
            default:
                return FONT_SIZE_NORMAL;
        }
    }

    /**
     * Lines are sent in list order, each as a size command, then an alignment command, then its
     * content.
     */
    private void doPrintDocument(PrintDocument document) throws IOException
    {
        for (PrintDocumentLine line : document.Lines)
        {
            // The last byte carries the size code from getTextSizeInt.
            mPrinter.printText(new byte[] { 29, 33, (byte)getTextSizeInt(line.Size) });


            // The last byte of the alignment command is 0, 1 or 2 for LEFT, CENTER or RIGHT.
            switch (line.Alignment) {
                case LEFT:
                    mPrinter.printText(new byte[] { 27, 97, 0 });
                    break;
                case CENTER:
                    mPrinter.printText(new byte[] { 27, 97, 1 });
                    break;
                case RIGHT:
                    mPrinter.printText(new byte[] { 27, 97, 2 });
                break;
            }

            // Text gets a trailing newline and goes through Globals.replaceAccents. QR content is
            // encoded at a requested 200 by 200 and sent through doPrintQR, which skips the null
            // bitmap a failed encode returns.
            if (line.Content instanceof String)
                mPrinter.printText(Globals.replaceAccents((line.Content + "\n")));
            else if (line.Content instanceof QRCodeData)
                doPrintQR(((QRCodeData) line.Content).encodeAsBitmap(200, 200));
            else if (line.Content instanceof Bitmap)
            {
                Bitmap bmp = (Bitmap) line.Content;
                // Copies into a mutable ARGB_8888 bitmap, fills it white and draws the original on
                // top, so transparent areas become white before conversion.
                Bitmap bmpMonochrome = bmp.copy(Bitmap.Config.ARGB_8888, true);
                bmpMonochrome.eraseColor(Color.WHITE);
                Canvas canvas = new Canvas(bmpMonochrome);
                canvas.drawBitmap(bmp, 0, 0, new Paint());
                doPrintBmp(bmpMonochrome);
            }
            else if (line.Content instanceof PrintDocumentDivider)
            {
                // Draws a black line into a 384 by 1 bitmap and sends it through doPrintQR, which
                // scales it to 304 pixels wide; the divider's Type is not consulted.
                Bitmap bmp = Bitmap.createBitmap(PIXELS_WIDTH,1, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bmp);
                Paint paint = new Paint();
                paint.setColor(Color.BLACK);
                canvas.drawLine(0, 1, PIXELS_WIDTH, 0, paint);
                doPrintQR(bmp);
            }
        }
        mPrinter.printText("\n");
        mPrinter.printText("\n");
        mPrinter.printText("\n");
        // Errors from beep or flush are logged rather than thrown, and stop runs on both paths, so
        // the connection is closed after every completed document.
        try {
            mPrinter.beep();
            mPrinter.flush();
            stop();
        } catch (Exception e) {
            Log.d(TAG, "doPrint - " + e.getMessage());
            e.printStackTrace();
            stop();
        }
    }

    /**
     * Scales the bitmap to a 300-pixel target width, which getImageBytes rounds up to 304.
     */
    private void doPrintQR(Bitmap bmp) throws IOException
    {
        if (bmp != null) {
            int w = 300;
            int verticalOffset = 0;
            byte mChartBytse[] = getImageBytes(bmp, w, verticalOffset);
            mPrinter.write(mChartBytse);
        }
    }
    /**
     * Targets the full 384-pixel width, so a bitmap that is already 384 wide is not resized.
     */
    private void doPrintBmp(Bitmap bmp) throws IOException
    {
        if (bmp != null) {
            // Process image before printing
            int w = PIXELS_WIDTH;
            int verticalOffset = 0;
            byte mChartBytse[] = getImageBytes(bmp, w, verticalOffset);
            mPrinter.write(mChartBytse);
        }
    }

    /**
     * Rounds the width up to a multiple of 8 and scales the height in proportion, also rounded up
     * to a multiple of 8 and at least 1. For example, w 300 gives width 304; a 200 by 200 QR then
     * gets height 304, while the 384 by 1 divider gets 1*304/384 = 0, which stays 0 after rounding
     * and is forced to 1.
     */
    private byte[] getImageBytes(Bitmap bmp, int w, int verticalOffset) {
        int _width = w;
        _width = (_width + 7) / 8 * 8;
        int _height = (bmp.getHeight() * _width) / bmp.getWidth();
        _height = (_height + 7) / 8 * 8;
        _height = _height == 0 ? 1 : _height;

        Bitmap rszBitmap = bmp;
        // When the widths already match, the bitmap keeps its own height, not the rounded one.
        if (bmp.getWidth() != _width) {
            rszBitmap = Other.resizeImage(bmp, _width, _height);
        }
        // The image is grayscaled, thresholded to black and white, and turned into printer raster
        // commands for the rounded width.
        Bitmap grayBitmap = Other.toGrayscale(rszBitmap);
        byte[] warr = Other.thresholdToBWPic(grayBitmap);
        return Other.eachLinePixToCmd(warr, _width, 0);
    }

    public int getPixelsWith()
    {
        return PIXELS_WIDTH;
    }
}
