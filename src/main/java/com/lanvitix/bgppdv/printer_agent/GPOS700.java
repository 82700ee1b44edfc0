/*
 * Sends a PrintDocument's text lines to a Bluetooth printer as raw byte commands. printDocument
 * first makes sure the adapter is on, re-posting itself every 5 seconds while it turns on or while
 * an earlier connection is still open. It then shows a cancellable progress dialog and starts a
 * background thread that calls connectBth once per second until it connects or the retry callback
 * declines. Once connected, the callback sends the lines through sendLine and sendCommand over the
 * shared mBthConnector. Five seconds later cut() and stop() run on the main looper and release the
 * connector so the next print can connect.
 */
package com.lanvitix.bgppdv.printer_agent;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.lanvitix.bgppdv.Globals;
import com.lanvitix.bgppdv.R;

import java.io.IOException;

public class GPOS700 extends PrinterDriver {
    private static final String TAG = "GPOS700";
    private static final int PIXELS_WIDTH = 384;

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private ProgressDialog btDialog = null;
    /**
     * Set by either dialog's cancel button, reset at the start of every printDocument call, and
     * checked before each delayed re-run of printDocument and in onRetry.
     */
    private boolean cancelPrint = false;

    Context context;
    /**
     * Static, so every instance shares the string last passed to a constructor; the connect thread
     * reads it only when it runs.
     */
    private static String connectionString = "connection_string";

    public interface ConnectThreadInterface {
        void onConnected();
        boolean onRetry(int currentRetry, int errorCode, String errorDesc);
    };
    /**
     * Non-null while a connect thread is in flight; printDocument checks it together with
     * mBthConnector before starting another connection.
     */
    private Thread mConnectThread;

    private BluetoothConnectorGeneric mBthConnector;

    GPOS700(Context context, String connection_string) {
        Columns = 32;
        this.context = context;
        connectionString = connection_string;
        mConnectThread = null;
    }

    /**
     * The field is cleared only after disconnect returns, and a null connector is what lets
     * printDocument open a new connection.
     */
    private void stop() {
        if (mBthConnector != null) {
            try {
                mBthConnector.disconnect();
                mBthConnector = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the thread without starting it, but registers it in mConnectThread at once so later
     * printDocument calls see a connection in progress.
     */
    private Thread getConnectThread(ConnectThreadInterface connectListener) {
        Thread connectThread = new Thread()
        {
            public void run()
            {
                if (connectionString.startsWith("")) {
                    // skip the connection-string prefix to get the device address
                    String address = connectionString.substring(6);

                    // Each pass resets the connector and tries once; on failure onRetry is asked
                    // whether to continue, with -1 as the error code and no description, and the
                    // thread waits 1 second. With a null listener the loop only ends on success.
                    int currentRetry=0;
                    do {

                        mBthConnector = null;

                        connectBth(address);

                        if (mBthConnector == null) {
                            if ((connectListener != null) &&
                                    (!connectListener.onRetry(currentRetry, -1, null))) {
                                // Clearing the reference lets a later printDocument start a fresh
                                // connection.
                                mConnectThread = null;
                                return;
                            } else {
                                if (mBthConnector != null) {
                                    try {
                                        mBthConnector.disconnect();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }

                                currentRetry++;

                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            break;
                        }
                    } while (true);

                    // onConnected runs on this background thread, not on the UI thread.
                    if (connectListener != null) {
                        connectListener.onConnected();
                    }
                } else {
                    throw new IllegalArgumentException("Unsupported connection string");
                }
            }
        };
        mConnectThread = connectThread;

        return connectThread;
    }

    /**
     * Leaves mBthConnector non-null only when connect() returned without an IOException, which is
     * exactly what the retry loop tests.
     */
    private void connectBth(String address) {
        try {
            BluetoothDevice mBthDevice = adapter.getRemoteDevice(address);

            mBthConnector = new BluetoothConnectorGeneric(mBthDevice, false, adapter, null);
            mBthConnector.connect();
        } catch (IOException e) {
            mBthConnector = null;
            e.printStackTrace();
        }
    }

    /**
     * Returns -1 when the device has no adapter, 1 when it is already on, and 0 after asking the
     * adapter to turn on, which finishes asynchronously.
     */
    private int checkBt() {

        if (adapter == null) {
            return (-1);
        }

        if (adapter.isEnabled()) {
            return 1;
        } else {
            adapter.enable();
            return 0;
        }
    }

    @Override
    public void printDocument(Context context, PrintDocument pData) {
        cancelPrint = false;

        // While the adapter is turning on, the dialog is shown once and this method re-runs every
        // 5 seconds until checkBt returns 1 or the user cancels.
        int ret = checkBt();
        if (ret == 0) {
            if (btDialog == null) {
                btDialog = new ProgressDialog(context);
                btDialog.setTitle(context.getString(R.string.aguarde_));
                btDialog.setMessage(context.getString(R.string.ligando_bluetooth_));
                btDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, context.getString(R.string.cancelar),
                        (dialogInterface, i) -> {
                            cancelPrint = true;
                            btDialog = null;
                        });
                btDialog.show();
            }

            new Handler(context.getMainLooper()).postDelayed(() -> { if (!cancelPrint) printDocument(context, pData); }, 5000);
            return;
        }
        else if (ret == -1) {
            Globals.showMessage(context, context.getString(R.string.bluetooth_n_o_dispon_vel_neste_aparelho_));
            return;
        }

        // A dialog left from the enabling phase is reused, and only its message changes.
        if (btDialog == null)
        {
            btDialog = new ProgressDialog(context);
            btDialog.setTitle(context.getString(R.string.aguarde_));
            btDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, context.getString(R.string.cancelar),
                    (dialogInterface, i) -> {
                        cancelPrint = true;
                        btDialog = null;
                    });
            btDialog.show();
        }
        btDialog.setMessage(context.getString(R.string.imprimindo_));

        // A new connection starts only when neither a connector nor a connect thread exists.
        if (mBthConnector == null && mConnectThread == null)
        {
            ConnectThreadInterface mCallback = new ConnectThreadInterface() {
                @Override
                public boolean onRetry(int currentRetry, int errorCode, String errorDesc) {
                    Log.d(TAG, "Retry - Error:" + errorCode + ", " + errorDesc + " - " + currentRetry + context.getString(R.string._tentativas));

                    // Returning false ends the connect loop and clears mConnectThread.
                    if (cancelPrint) {
                        return false;
                    }
                    final String message = context.getString(R.string.imprimindo_);
                    ((Activity)context).runOnUiThread(() -> btDialog.setMessage(message));

                    return !cancelPrint;
                }

                @Override
                public void onConnected() {
                    try {
                        doPrintDocument(pData);

                        ((Activity) context).runOnUiThread(() -> {
                            if (btDialog != null) {
                                btDialog.dismiss();
                            }
                            btDialog = null;
                        });

                        // This runs on the connect thread itself, so interrupt only sets its own
                        // flag; clearing the field, together with stop() later clearing the
                        // connector, lets the next print connect.
                        mConnectThread.interrupt();
                        mConnectThread = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            getConnectThread(mCallback).start();
        }
        else // the last print keeps its connection until its delayed stop(): try again after it
            new Handler(context.getMainLooper()).postDelayed(() -> { if (!cancelPrint) printDocument(context, pData); }, 5000);
    }

    @Override
    public int getPixelsWith() {
        return PIXELS_WIDTH;
    }

    @Override
    public String getTag() {
        return TAG;
    }

    /**
     * Lines whose Content is not a String are skipped. Each sendLine call ends with its own line
     * feed, so the two trailing "\n" lines feed four lines. The cut and disconnect wait 5 seconds
     * on the main looper, and printDocument defers new jobs during that time.
     */
    private void doPrintDocument(PrintDocument pData) {

        for (PrintDocumentLine pDLine : pData.Lines) {
            if (pDLine.Content instanceof String) {
                sendLine(Globals.replaceAccents((String) pDLine.Content), pDLine.Alignment);
            }
        }
        sendLine("\n", PrintDocumentLine.TEXT_ALIGN.LEFT);
        sendLine("\n", PrintDocumentLine.TEXT_ALIGN.LEFT);

        (new Handler(context.getMainLooper())).postDelayed(() -> {
            cut();
            stop();
        }, 5000);

    }

    private void setAlignment(PrintDocumentLine.TEXT_ALIGN align) {
        int alignValue;

        switch (align) {
            case CENTER:
                alignValue = 1;
                break;
            case RIGHT:
                alignValue = 2;
                break;
            default:
                alignValue = 0;
                break;
        }

        // The alignment goes out as an ASCII digit: CENTER gives 1 + '0' = 0x31, RIGHT gives 0x32,
        // and anything else gives 0x30.
        byte[] data = new byte[] {0x1B, 0x61, (byte) (alignValue + '0') };
        sendCommand(data);
    }

    private void setTextSize(int width, int height) {
        // Packs width into the high nibble and height into the low one, so width 1 and height 2
        // give 0x12; the two-argument sendLine passes 0, 0.
        byte[] data = new byte[] {0x1D, 0x21, (byte) ((width << 4) | height)};
        sendCommand(data);
    }

    private void cut() {
        byte[] data = {0x1D, 0x56, 0x00};
        sendCommand(data);
    }

    /**
     * Every line resends alignment and size before its bytes and ends with a 0x0A line feed.
     * getBytes uses the platform default charset, applied to text whose accents doPrintDocument
     * has already replaced.
     */
    private void sendLine(String line, PrintDocumentLine.TEXT_ALIGN align, int width, int height) {
        setAlignment(align);
        setTextSize(width, height);
        sendCommand(line.getBytes());
        sendCommand(new byte[] {0x0A});
    }

    private void sendLine(String line, PrintDocumentLine.TEXT_ALIGN align) {
        sendLine(line, align, 0, 0);
    }

    /**
     * Logs, then writes over mBthConnector. Any exception, including a null connector after
     * stop(), is printed and the bytes are dropped, so a send never throws to the caller.
     */
    private void sendCommand(byte[] data) {
        String sCmd = "";
        for (byte b : data) {
            sCmd += String.format("", b);
        }
        Log.d(TAG, "====> " + sCmd);

        try {
            mBthConnector.sendData(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
