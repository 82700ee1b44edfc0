/*
 * Prints documents on a Bluetooth printer by sending raw command bytes for alignment, text size,
 * text lines and images. printDocument enables Bluetooth and retries after 5 s if needed, then
 * shows a progress dialog. It then starts a connect thread that retries every second until
 * onConnected runs doPrintDocument or onRetry returns false. doPrintDocument streams each line,
 * and 5 s later the main thread sends the cut command and closes the connection. mBthConnector,
 * mConnectThread, btDialog and cancelPrint are shared between the main thread and the connect
 * thread, and the context must be an Activity.
 */
package com.lanvitix.bgppdv.printer_agent;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import com.lanvitix.bgppdv.Globals;
import com.lanvitix.bgppdv.R;

import java.io.IOException;

import zj.com.customize.sdk.Other;

public class MHT5800 extends PrinterDriver {
    final private static String TAG = "";

    private final static int PIXELS_WIDTH = 384;

    private final Context context;
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private BluetoothConnectorGeneric mBthConnector;

    private Thread mConnectThread;
    /**
     * Static: each constructor call replaces the connection string used by every instance.
     */
    private static String connectionString = "connection_string";

    private ProgressDialog btDialog = null;
    private boolean cancelPrint = false;

    public interface ConnectThreadInterface {
        void onConnected();
        boolean onRetry(int attempt, int errorCode, String errorMsg);
    }

    MHT5800(Context pContext, String pConnectionString) {
        this.context = pContext;
        connectionString = pConnectionString;

        mConnectThread = null;
    }

    /**
     * Dropping the connection also allows new prints, because printDocument starts a connect
     * thread only while mBthConnector is null.
     */
    protected void stop() {
        if (mBthConnector != null) {
            try {
                mBthConnector.disconnect();
                mBthConnector = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private Thread getConnectThread(ConnectThreadInterface pConnectListener) {
        mConnectThread = new Thread() {
            public void run() {
                if (!connectionString.startsWith(""))
                    throw new IllegalArgumentException("Unsupported connection string");

                // Skips the first six characters; the rest must be an address that getRemoteDevice
                // accepts, since an invalid one throws IllegalArgumentException, which the
                // IOException handler does not catch.
                String macAddress = connectionString.substring(6);

                int attempt = 0;
                while (true) {
                    mBthConnector = null;
                    connectBth(macAddress);
                    if (mBthConnector != null) {
                        if (pConnectListener != null)
                            pConnectListener.onConnected();
                        return;
                    }
                    int errorCode = -1;
                    String errorMsg = null;
                    // While onRetry returns true, or when there is no listener, the loop keeps
                    // trying once per second.
                    if (pConnectListener != null && !pConnectListener.onRetry(attempt, errorCode, errorMsg)) {
                        mConnectThread = null;
                        return;
                    }

                    if (mBthConnector != null) {
                        try {
                            mBthConnector.disconnect();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    attempt++;

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        return mConnectThread;
    }

    /**
     * A failed connect() leaves mBthConnector null, which the connect thread reads as failure.
     */
    private void connectBth(String macAddress) {
        try {
            final BluetoothDevice device = adapter.getRemoteDevice(macAddress);

            mBthConnector = new BluetoothConnectorGeneric(device, false, adapter, null);
            mBthConnector.connect();

        } catch (IOException e) {
            mBthConnector = null;
            e.printStackTrace();
        }
    }

    /**
     * -1 means no adapter, 0 means enabling was requested but is not done yet, and 1 means ready.
     */
    private int checkBt() {
        if (adapter == null) {
            return -1;
        }

        if (!adapter.isEnabled()) {
            adapter.enable();
            return 0;
        }

        return 1;
    }

    /**
     * Sends the alignment as an ASCII digit: '0' for LEFT and any unlisted value, '1' for CENTER,
     * '2' for RIGHT.
     */
    private void setAlignment(PrintDocumentLine.TEXT_ALIGN pAlign) {
        int alignVal = '0';
        switch (pAlign) {
            case CENTER:
                alignVal = '1';
                break;
            case RIGHT:
                alignVal = '2';
                break;
            default:
                break;
        }
        sendCommand(new byte[] {ESC, 'a', (byte) alignVal });
    }

    private static final byte ESC = 27;

    /**
     * Packs the width multiplier into the high nibble and the height into the low nibble, so width
     * 1 and height 1 give 0x11; each value must stay within 0 to 15 to keep the nibbles apart.
     */
    private void setTextSize(int pWidthMultiplier, int pHeightMultiplier) {
        sendCommand(new byte[] {0x1D, 0x21, (byte) ((pWidthMultiplier << 4) | pHeightMultiplier)});
    }

    private void cut() {
        sendCommand(new byte[]{0x1D, 0x56, 0x00});
    }

    /**
     * Each line sets its own alignment and size first; the text bytes use the platform default
     * charset, and 0x0A ends the line.
     */
    private void sendLine(String pData, PrintDocumentLine.TEXT_ALIGN pAlignment, int pWidthMultiplier, int pHeightMultiplier) {
        setAlignment(pAlignment);
        setTextSize(pWidthMultiplier, pHeightMultiplier);

        sendCommand(pData.getBytes());
        sendCommand(new byte[] {0x0A});
    }

    /**
     * Multiplier 0 for both dimensions packs to the size byte 0x00.
     */
    private void sendLine(String pData, PrintDocumentLine.TEXT_ALIGN pAlignment) {
        sendLine(pData, pAlignment, 0, 0);
    }

    /**
     * Exceptions, including a null connection, are caught and printed, so the remaining commands
     * are still attempted.
     */
    private void sendCommand(final byte[] data) {
        String str = "";
        for (byte b: data) {
            str += String.format("", b);
        }
        Log.d(TAG, "====> "+str);

        try {
            mBthConnector.sendData(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void printDocument(Context context, PrintDocument pData) {

        // Reset on each call, including the 5 s self-calls, which run only while the flag is still
        // false.
        cancelPrint = false;
        int btActive = checkBt();
        if (btActive == 0) {
            if (btDialog == null) {
                btDialog = new ProgressDialog(context);
                btDialog.setTitle(context.getString(R.string.aguarde_));
                btDialog.setMessage(context.getString(R.string.ligando_bluetooth_));
                btDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancelar), (dialog, which) -> {
                    cancelPrint = true;
                    btDialog = null;
                });
                btDialog.show();
            }
            // After 5 s the whole check repeats, and the existing dialog is kept because btDialog
            // is already set.
            new Handler(context.getMainLooper()).postDelayed(() -> { if (!cancelPrint) printDocument(context, pData); }, 5000);

            return;
        }

        if (btActive == -1) {
            Globals.showMessage(context, context.getString(R.string.bluetooth_n_o_dispon_vel_neste_aparelho_));
            return;
        }

        if (btDialog == null) {
            btDialog = new ProgressDialog(context);
            btDialog.setTitle(context.getString(R.string.aguarde_));
            btDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancelar), (dialog, which) -> {
                cancelPrint = true;
                btDialog = null;
            });
            btDialog.show();
        }
        btDialog.setMessage(context.getString(R.string.imprimindo_));

        if (mBthConnector == null && mConnectThread == null) {
            getConnectThread(
            new ConnectThreadInterface() {
                public boolean onRetry(int attempt, int errorCode, String errorMsg) {
                    // Runs on the connect thread after each failed attempt; returning false ends
                    // the loop and clears mConnectThread.
                    Log.d(TAG, "Retry - Error:" + errorCode + ", " + errorMsg + " - " + attempt + context.getString(R.string._tentativas));
                    if (cancelPrint)
                        return false;

                    String msgCurrent = context.getString(R.string.imprimindo_);
                    ((Activity)context).runOnUiThread(() -> btDialog.setMessage(msgCurrent));

                    return !cancelPrint;
                }

                public void onConnected() {
                    try {
                        doPrintDocument(pData);

                        ((Activity)context).runOnUiThread(() -> {
                            if (btDialog != null) {
                                btDialog.dismiss();
                            }
                            btDialog = null;
                        });

                        // This runs on the connect thread itself after printing; clearing
                        // mConnectThread lets a later print start a new thread once stop() has
                        // run.
                        mConnectThread.interrupt();
                        mConnectThread = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            })
            .start();
        } else // the last print keeps its connection until its delayed stop(): try again after it
            new Handler(context.getMainLooper()).postDelayed(() -> { if (!cancelPrint) printDocument(context, pData); }, 5000);
    }

    @Override
    public String getTag() { return TAG; }

    /**
     * String lines go through sendLine and Bitmap lines through doPrintQR, while QR data and
     * divider lines are not printed; two empty lines are fed at the end.
     */
    private void doPrintDocument(PrintDocument pData) throws IOException {

        for (PrintDocumentLine line: pData.Lines) {
            // Alignment is sent here as well as inside sendLine, so bitmap lines are aligned too.
            setAlignment(line.Alignment);
            if (line.Content instanceof String) {
                sendLine((String)line.Content, line.Alignment);
            }
            else if (line.Content instanceof Bitmap) {
                doPrintQR((Bitmap)line.Content);
            }
        }
        sendLine("",  PrintDocumentLine.TEXT_ALIGN.LEFT);
        sendLine("",  PrintDocumentLine.TEXT_ALIGN.LEFT);

        sendCommand(new byte[]{});

        // The 5 s delay keeps the connection open, and printDocument calls made during that window
        // are re-queued.
        new Handler(context.getMainLooper()).postDelayed(() -> {
            cut();
            stop();
        }, 5000);
    }

    private void doPrintQR(Bitmap qrBitmap) throws IOException {
        if (qrBitmap != null) {
            sendCommand(getImageBytes(qrBitmap, 300, 0));
        }
    }

    /**
     * Scales to 304 pixels wide, keeping the aspect ratio, and rounds the height up to a multiple
     * of 8. For example, a 150 by 100 bitmap gives 100 * 304 / 150 = 202, which rounds up to 208.
     * A bitmap that is already 304 wide is used unscaled, so its height is not rounded.
     */
    private byte[] getImageBytes(Bitmap bit, int pCanvasWidth, int pWidth) {
        int newWidth = 304;
        int height = bit.getHeight() * newWidth / bit.getWidth();
        height = (height + 7) / 8 * 8;
        Bitmap grayBit = Other.toGrayscale(bit.getWidth() != newWidth ? Other.resizeImage(bit, newWidth, height) : bit);
        byte[] binaryBit = Other.thresholdToBWPic(grayBit);

        return Other.eachLinePixToCmd(binaryBit, newWidth, 0);
    }

    @Override
    public int getPixelsWith() { return PIXELS_WIDTH; }
}
