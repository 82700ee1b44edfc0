/*
 * A PrinterDriver for a Bluetooth printer reached through BluetoothConnector and the Printer API.
 * printDocument shows a cancellable progress dialog and, when no connection or connect thread
 * exists, starts a thread that keeps connecting, asking the listener after each failure whether to
 * retry after a one-second wait. On success the listener prints the text lines and closes the
 * connection, so each print opens a new connection. mPrinter and connectionString are static and
 * shared by all instances, and each constructor overwrites them.
 */
package com.lanvitix.bgppdv.printer_agent;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import com.datecs.android.bluetooth.BluetoothConnector;
import com.datecs.api.printer.Printer;
import com.datecs.api.printer.PrinterInformation;
import com.datecs.api.printer.ProtocolAdapter;
import com.lanvitix.bgppdv.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DPP250 extends PrinterDriver {
    private static final String TAG = "";
    private static final int PIXELS_WIDTH = 384;
    private static Printer mPrinter;
    private static String connectionString = "connection_string";
    Context context;
    private BluetoothConnector mBthConnector;
    private Thread mConnectThread;
    private PrinterInformation mPrinterInfo;
    private ProgressDialog btDialog = null;
    private boolean cancelPrint = false;

    /**
     * The shared printer reference is set to null here without being closed.
     */
    DPP250(Context context, String connectionString) {
        this.context = context;
        DPP250.connectionString = connectionString;
        DPP250.mPrinter = null;
        mConnectThread = null;
        BitmapSupport = true;
        Printer.setDebug(true);
    }

    /**
     * The printer is closed before the connector. Clearing the fields lets printDocument start a
     * new connection next time, since it checks mBthConnector.
     */
    protected void stop() {
        if (DPP250.mPrinter != null) {
            DPP250.mPrinter.close();
            DPP250.mPrinter = null;
        }
        if (mBthConnector != null) {
            try {
                mBthConnector.close();
                mBthConnector = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True once getInformation has succeeded; stop does not reset it.
     */
    public boolean isOnline() {
        return mPrinterInfo != null;
    }

    /**
     * The thread is stored in mConnectThread but not started; the caller starts it. The address is
     * taken from index 6 of connectionString. With a null listener it retries forever. When
     * onRetry returns false the connection is closed and the thread reference cleared. onRetry
     * always gets -1 and null as its error details.
     */
    private Thread getConnectThread(final ConnectThreadInterface connectListener) {
        Printer.setDebug(true);
        mConnectThread = new Thread() {
            public void run() {
                // connect thread
                int retry = 0;
                if (connectionString.startsWith("")) {
                    String addr = connectionString.substring(6);
                    while (true) {
                        mBthConnector = null;
                        connectBth(addr);
                        if (mPrinter != null) {
                            if (connectListener != null) connectListener.onConnected();
                            return;
                        } else {
                            if (connectListener == null || connectListener.onRetry(retry, -1, null)) {
                                try {
                                    mBthConnector.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    mPrinter.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                retry++;

                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                DPP250.this.stop();
                                mConnectThread = null;
                                return;
                            }
                        }
                    }

                }
                throw new IllegalArgumentException("Unsupported connection string");
            }
        };
        return mConnectThread;
    }

    /**
     * Closes any existing link before connecting. An IOException returns early, leaving mPrinter
     * and mPrinterInfo as they were; otherwise mPrinterInfo is refreshed, and it becomes null if
     * the query fails.
     */
    private void connectBth(String addr) {
        try {
            mBthConnector = BluetoothConnector.getConnector(context);
            mBthConnector.close();

            mBthConnector.connect(addr);
            if (mBthConnector != null) {
                mPrinter = getPrinter(mBthConnector.getInputStream(),
                        mBthConnector.getOutputStream());
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        mPrinterInfo = getPrinterInfo();
    }

    private Printer getPrinter(InputStream is, OutputStream os) throws IOException {
        Printer printer;
        ProtocolAdapter protocolAdapter = new ProtocolAdapter(is, os);

        // When the adapter reports its protocol as enabled, the printer talks over channel 1's
        // streams; otherwise it uses the raw socket streams.
        if (protocolAdapter.isProtocolEnabled()) {
            ProtocolAdapter.Channel channel = protocolAdapter.getChannel(1);
            InputStream in = channel.getInputStream();
            OutputStream out = channel.getOutputStream();

            printer = new Printer(in, out);
        } else {
            printer = new Printer(is, os);
        }

        return printer;
    }

    private PrinterInformation getPrinterInfo() {
        PrinterInformation printerInfo;

        try {
            printerInfo = mPrinter.getInformation();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return printerInfo;
    }

    /**
     * Returns -1 when there is no adapter, 1 when Bluetooth is on, and 0 after asking to turn it
     * on.
     */
    private int checkBt() {
        final BluetoothAdapter dAdapter = BluetoothAdapter.getDefaultAdapter();
        if (dAdapter == null) return -1;
        if (dAdapter.isEnabled()) {
            return 1;
        } else {
            dAdapter.enable();
            return 0;
        }
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public void printDocument(final Context context, final PrintDocument document) {
        // The cancel flag is reset on each call. The dialog is created only when none exists; its
        // cancel button sets the flag and drops the reference, so the next call builds a new
        // dialog.
        cancelPrint = false;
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

        // Only one connection attempt runs at a time. If a connector or connect thread already
        // exists, this call only updates the dialog message.
        if (mBthConnector == null && mConnectThread == null) {
            getConnectThread(new ConnectThreadInterface() {
                @Override
                public boolean onRetry(int retry, int errorCode, String errorText) {
                    Log.d(TAG, "Retry - Error:" + errorCode + ", " + errorText + " - " + retry + " tentativas");
                    if (cancelPrint) return false;
                    final String text = context.getString(R.string.imprimindo_);
                    ((Activity) context).runOnUiThread(() -> { if (btDialog != null) btDialog.setMessage(text); });
                    return !cancelPrint;
                }

                @Override
                public void onConnected() {
                    // Printing runs on the connect thread. On success the dialog is dismissed on
                    // the UI thread and the thread reference is cleared, so a later call can
                    // connect again. On an IOException the connection is closed and a toast is
                    // shown.
                    try {
                        doPrintDocument(document);
                        ((Activity) context).runOnUiThread(() -> {
                            if (btDialog != null) btDialog.dismiss();
                            btDialog = null;
                        });
                        mConnectThread.interrupt();
                        mConnectThread = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                        stop();
                        mConnectThread = null;
                        ((Activity) context).runOnUiThread(() -> {
                            if (btDialog != null) btDialog.dismiss();
                            btDialog = null;
                            Toast.makeText(context, R.string.erro_ao_acessar_a_impressora_1, Toast.LENGTH_SHORT).show();
                        });
                    }
                }
            })
                    .start();
        }
    }

    private void doPrintDocument(PrintDocument document) throws IOException {
        // An empty byte array is sent before the first line.
        byte[] tmpCmd = new byte[]{};
        mPrinter.printText(tmpCmd);

        for (PrintDocumentLine line : document.Lines) {
            // The byte sequence sent depends on line.Alignment; after it, only String content is
            // printed, each followed by a newline, and other content types produce no output.
            switch (line.Alignment) {
                case LEFT:
                    mPrinter.printText(new byte[]{27, 97, 0});
                    break;
                case RIGHT:
                    mPrinter.printText(new byte[]{27, 97, 2});
                    break;
                case CENTER:
                    mPrinter.printText(new byte[]{27, 97, 1});
                default:
            }

            if (line.Content instanceof String) {
                mPrinter.printText(line.Content + "\n");
            }
        }

        try {
            // After the lines the printer is reset, fed 100, made to beep and flushed. stop runs
            // on both success and failure, so the connection is always closed here.
            mPrinter.reset();
            mPrinter.feedPaper(100);
            mPrinter.beep();
            mPrinter.flush();

            stop();
        } catch (Exception e) {
            Log.d(TAG, "doPrint - " + e.getMessage());
            e.printStackTrace();
            stop();
        }
    }

    @Override
    public int getPixelsWith() {
        return PIXELS_WIDTH;
    }

    public interface ConnectThreadInterface {
        boolean onRetry(int retry, int errCode, String errorText);

        void onConnected();
    }
}
