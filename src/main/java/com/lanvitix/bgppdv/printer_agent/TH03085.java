package com.lanvitix.bgppdv.printer_agent;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.lanvitix.bgppdv.R;
import com.lanvitix.bgppdv.printer_agent.PrintDocumentLine.TEXT_ALIGN;

import java.io.IOException;

public class TH03085 extends PrinterDriver {

    private final BluetoothAdapter adapter;
    private ProgressDialog btDialog = null;
    private BluetoothConnectorGeneric mBthConnector;
    private boolean cancelPrint = false;
    private Thread mConnectThread;
    private final Context context;
    /**
     * Static, so each new instance overwrites the string that every other instance connects with.
     */
    private static String connectionString = "connection_string";

    private static final String TAG = "TH03085";

    TH03085(Context context, String connectionString) {
        super();

        adapter = BluetoothAdapter.getDefaultAdapter();

        this.context = context;
        TH03085.connectionString = connectionString;
        mConnectThread = null;
    }

    /**
     * Clears the connector so the next printDocument reconnects; if disconnect throws, the field
     * keeps the old connector.
     */
    protected void stop() {
        if(mBthConnector != null) {
            try {
                mBthConnector.disconnect();
                mBthConnector = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the thread and stores it in mConnectThread but does not start it. Each pass
     * reconnects from scratch, and connected means connectBth left a connector. A null listener,
     * or onRetry returning true, waits one second and tries again; onRetry returning false clears
     * mConnectThread and ends the thread. retryCount passes 0, 1, 2 and so on, with error code -1
     * and a null message.
     */
    private Thread getConnectThread(ConnectThreadInterface connectListener) {
        mConnectThread = new Thread() {
            @Override
            public void run() {

                boolean connected = false;
                int retries = 0;


                if (connectionString
                        .startsWith("bth://")) {
                    String btAddress = connectionString.substring(6);

                    while (true) {

                        mBthConnector
                                = null;
                        connectBth(btAddress);

                        connected = mBthConnector
                                != null;

                        // onConnected runs on this background thread, so the printing it triggers
                        // happens off the UI thread.
                        if (connected) {
                            if (connectListener != null) {
                                connectListener.onConnected();
                            }
                            break;
                        } else if (connectListener == null
                                || connectListener.onRetry(retries++,
                                -1, null)) {
                            if (mBthConnector != null) {
                                try {
                                    mBthConnector.disconnect();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            mConnectThread = null;
                            break;
                        }

                        try {
                            sleep(1000); // wait a second before
                            // retrying to connect
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Any other connection string makes the thread fail with this exception when
                    // it runs, not when printDocument is called.
                    throw new IllegalArgumentException(
                            "Unsupported connection string");
                }

            }

        };
        return mConnectThread;
    }

    /**
     * Leaves mBthConnector non-null only when connect returned without an IOException; other
     * exceptions, such as getRemoteDevice rejecting a malformed address, are not caught here.
     */
    private void connectBth(String btAddress) {
        BluetoothDevice btDevice;

            try {
                btDevice = adapter.getRemoteDevice(btAddress);
                mBthConnector = new BluetoothConnectorGeneric(
                        btDevice, false, adapter, null);
                mBthConnector.connect();
            } catch (IOException e) {
                mBthConnector = null;
                e.printStackTrace();
            }

    }

    /**
     * Returns -1 when there is no adapter, 0 after asking an off adapter to turn on (enable
     * returns before the radio is on), and 1 when it is already on.
     */
    private int checkBt() {
        if (adapter == null) {

            return -1;
        } else {

            if (!adapter.isEnabled()) {
                adapter.enable();
                return 0;
            }
            return 1;
        }
    }

    private void initPrinter() {
        sendCommand(new byte[] { 0x1b, 0x40 });
    }

    /**
     * Only content is used. Text goes out in chunks of 37 characters, each followed by a line
     * feed, because the check runs after a character is appended and the counter reaches 36 on the
     * 37th. For 80 characters that gives 37, 37 and 6. Empty content sends nothing, and getBytes
     * uses the platform default charset.
     */
    private void sendLine(String content, TEXT_ALIGN align, int fontConfig,
                          int offset) {

        String each = "";
        int total = 0;

        // a line feed is sent once the running count has passed 35
        for (int i = 0; i < content.length(); i++) {
            each += content.charAt(i);
            if (total > 35) {
                sendCommand(each.getBytes());
                sendCommand(new byte[] { 10 });
                total = 0;
                each = "";
            } else {
                total++;
            }
        }

        if (each.length() > 0) {
            sendCommand(each.getBytes());
            sendCommand(new byte[] { 10 });
        }

    }

    private void sendLine(String content, TEXT_ALIGN align) {
        sendLine(content, align, 0, 0);
    }

    /**
     * Logs each byte in hex, then writes it; any exception, including one from a null connector,
     * is printed and dropped, so later commands still run.
     */
    private void sendCommand(byte[] cmd) {
        String data = "";
        for (byte b : cmd) {
            data += String.format("%X ", b);
        }
        Log.d(TAG, "====> " + data);
        try {
            mBthConnector.sendData(cmd);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getTag() {
        return TAG;
    }

    /**
     * Each call resets the cancel flag. context must be an Activity, because the connect callbacks
     * cast it to post dialog updates to the UI thread.
     */
    @Override
    public void printDocument(final Context context, final PrintDocument document) {
        cancelPrint = false;

        int res = checkBt();
        if (res == 0) {
            // The dialog is created once and reused across the 5-second rechecks; its Cancel
            // button sets the flag that stops the next recheck and the connect retries.
            if (btDialog == null) {
                btDialog = new ProgressDialog(context);

                btDialog.setTitle(context.getString(R.string.aguarde_));
                btDialog.setMessage(context.getString(R.string.ligando_bluetooth_));
                btDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context
                        .getString(R.string.cancelar),
                        (dialog, which) -> {
                            cancelPrint = true;
                            btDialog = null;
                        });
                btDialog.show();
            }
            // Bluetooth is being enabled, try again later unless cancelled
            new Handler(context.getMainLooper()).postDelayed(() -> {
                if (!cancelPrint) printDocument(context, document);
            }, 5000);
        } else if (res == -1) {
            Toast.makeText(context,
                    context.getString(R.string.bluetooth_n_o_dispon_vel_neste_aparelho_),
                    Toast.LENGTH_SHORT).show();
        } else {
            if (btDialog == null) {
                btDialog = new ProgressDialog(context);

                btDialog.setTitle(context.getString(R.string.aguarde_));
                btDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context
                        .getString(R.string.cancelar),
                        (dialog, which) -> {
                            cancelPrint = true;
                            btDialog = null;

                        });
                btDialog.show();
            }

            btDialog.setMessage(context.getString(R.string.imprimindo_));

            // A new connection starts only when there is neither a connector nor a connect thread;
            // a thread already running prints the document it was given when it was built.
            if (mBthConnector == null) {
                if (mConnectThread == null) {
                    getConnectThread(new ConnectThreadInterface() {

                        @Override
                        public boolean onRetry(int retryCount,
                                               int errorcode, String errormessage) {
                            Log.d(TAG, "Retry - Error:"
                                    + errorcode + ", " + errormessage
                                    + " - " + retryCount
                                    + context
                                    .getString(R.string._tentativas));

                            // Returning false ends the connect loop; otherwise the dialog text is
                            // refreshed on the UI thread and retrying continues.
                            if (cancelPrint) {
                                return false;
                            } else {

                                final String msg = context
                                        .getString(R.string.imprimindo_);

                                ((Activity) context)
                                        .runOnUiThread(() -> btDialog.setMessage(msg));

                                return !cancelPrint;
                            }

                        }

                        @Override
                        public void onConnected() {

                            // doPrintDocument ends with stop, which clears the connector; the
                            // dialog is then dismissed on the UI thread and mConnectThread cleared
                            // so the next printDocument can start a new thread. If an IOException
                            // escapes, neither step happens.
                            try {
                                doPrintDocument(document);

                                ((Activity) context)
                                        .runOnUiThread(() -> {
                                            if (btDialog != null) {
                                                btDialog.dismiss();
                                            }

                                            btDialog = null;
                                        });

                                mConnectThread.interrupt();
                                mConnectThread = null;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                    }).start();

                }
            }
        }
    }

    /**
     * Only String lines are sent; QR code and bitmap lines are skipped. The method ends by
     * disconnecting through stop.
     */
    private void doPrintDocument(PrintDocument document) throws IOException {
        initPrinter();
        for (PrintDocumentLine pdl : document.Lines) {

            if (pdl.Content instanceof String) {
                String line = (String) pdl.Content;
                sendLine(line, pdl.Alignment);
            }
        }

        sendLine("", TEXT_ALIGN.LEFT);
        sendLine("", TEXT_ALIGN.LEFT);

        sendCommand(new byte[]{0x1b, 0x1e});
        stop();
    }

    private static final int PIXELS_WIDTH = 384;

    @Override
    public int getPixelsWith() {
        return PIXELS_WIDTH;
    }

    /**
     * onRetry gets the attempt number and returns whether to try again; onConnected is called
     * once, on the connect thread, after a connection succeeds.
     */
    public interface ConnectThreadInterface {

        boolean onRetry(int retryCount, int errorcode, String errormessage);

        void onConnected();
    }

}
