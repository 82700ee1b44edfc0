/*
 * Drives a Bluetooth receipt printer by writing raw command bytes over a BluetoothConnectorGeneric
 * link. printDocument makes sure the adapter is on and shows a cancellable progress dialog. It
 * then starts a thread from getConnectThread that retries the connection once a second, and on
 * success the listener's onConnected runs doPrintDocument on that same thread. doPrintDocument
 * turns each line into alignment, size and text bytes, or into a raster image from bitmapToBytes,
 * and sends everything through sendCommand. It then posts a delayed cut and stop on the main
 * looper; a new print starts only while mBthConnector and mConnectThread are both null, otherwise
 * it reschedules itself.
 */
package com.lanvitix.bgppdv.printer_agent;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.Log;

import com.lanvitix.bgppdv.Globals;
import com.lanvitix.bgppdv.R;

import java.io.IOException;

public class GenericDriver extends PrinterDriver {

    private static final String TAG = "Gen";
    /**
     * Values written as the character size byte by setTextSize(int); SMALL and NORMAL share 0, so
     * they print alike.
     */
    private static final int FONT_SIZE_NORMAL = 0;
    private static final int FONT_SIZE_LARGE = 1;
    private static final int FONT_SIZE_XLARGE = 17;
    private static final int FONT_SIZE_SMALL = 0;
    /**
     * Printable width in dots; bitmapToBytes scales wider images down to it and getPixelsWith
     * reports it.
     */
    private static final int PIXELS_WIDTH = 384;
    private static final char ESC_CHAR = 0x1B;
    /**
     * Static, so the value from the most recently constructed driver is the one every instance's
     * connect thread reads.
     */
    private static String connectionString = "connection_string";
    private static byte[] SELECT_BIT_IMAGE_MODE = {};
    private static final byte[] SET_LINE_SPACE_24 = {};
    private static final byte[] SET_LINE_SPACE_30 = {};
    Context context;
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private ProgressDialog btDialog = null;
    /**
     * Set by either dialog's cancel button and cleared at the start of each printDocument call;
     * the delayed retries and onRetry check it to stop waiting or reconnecting.
     */
    private boolean cancelPrint = false;
    /**
     * Non-null only between a successful connect and stop(); sendCommand writes through it.
     */
    private BluetoothConnectorGeneric mBthConnector;
    /**
     * Non-null while a connection attempt or print job runs; printDocument starts a new connect
     * thread only when this and mBthConnector are both null.
     */
    private Thread mConnectThread;

    GenericDriver(Context context, String connectionString) {
        super();
        Columns = 32;
        this.context = context;
        GenericDriver.connectionString = connectionString;
        mConnectThread = null;
    }

    /**
     * Closes the link and clears mBthConnector so the next printDocument may open a new
     * connection; if disconnect throws, the field stays set.
     */
    private void stop() {
        if (mBthConnector!=null) {
            try {
                mBthConnector.disconnect();
                mBthConnector = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds and stores the connect thread but does not start it, so the caller must call start().
     * The thread tries connectBth repeatedly, sleeping one second between tries, until one
     * succeeds or the listener's onRetry returns false, and on success calls onConnected on this
     * same background thread.
     */
    private Thread getConnectThread(ConnectThreadInterface connectListener) {
        return mConnectThread = new Thread() {
            public void run() {
                if (connectionString.startsWith("")) {
                    int connectionTry = 0;
                    // The Bluetooth address is whatever follows the first six characters of the
                    // connection string.
                    String adress = connectionString.substring(6);
                    do {
                        mBthConnector = null;
                        connectBth(adress);
                        // connectBth leaves mBthConnector null on failure, so a non-null value
                        // here means the connection is up.
                        if (mBthConnector!=null)
                            break;
                        if (connectListener!=null) {
                            if (!connectListener.onRetry(connectionTry, -1, null)) {
                                // allow a later print to start a new connection
                                mConnectThread = null;
                                return;
                            }
                        }
                        connectionTry ++;
                        if (mBthConnector != null) {
                            try {
                                mBthConnector.disconnect();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    } while (true);
                    if (connectListener!=null)
                        connectListener.onConnected();
                }
                else
                    throw new IllegalArgumentException("Unsupported connection string");
            };
        };
    }

    /**
     * Looks up the device by address and opens a connection; on IOException the field is reset to
     * null, which the connect loop treats as a failed try.
     */
    private void connectBth(String adress) {
        try {
            BluetoothDevice mmDevice = adapter.getRemoteDevice(adress);
            mBthConnector = new BluetoothConnectorGeneric(mmDevice, false, adapter, null);
            mBthConnector.connect();
        } catch (IOException e) {
            mBthConnector = null;
            e.printStackTrace();
        }
    }

    /**
     * Returns -1 when the device has no Bluetooth adapter, 1 when it is already on, and 0 after
     * asking it to turn on. Enabling finishes later, so the caller waits and retries rather than
     * connecting at once.
     */
    private int checkBt() {
        if (adapter == null) {
            return -1;
        }
        if (adapter.isEnabled()) {
            return 1;
        } else {
            adapter.enable();
            return 0;
        }

    }

    /**
     * Runs on the UI thread. If Bluetooth was just switched on, it waits five seconds and calls
     * itself again. If Bluetooth is on, it shows a printing dialog and either starts a connect
     * thread or, when a connection or job is still active, retries in five seconds. Each retry is
     * skipped once the dialog's cancel button is pressed.
     */
    @Override
    public void printDocument(final Context context, final PrintDocument pData) {
        cancelPrint = false;
        int st = checkBt();
        if (st == 0) {
            // The dialog is reused across the five-second retries, so repeated calls don't stack
            // dialogs.
            if (btDialog == null) {
                btDialog = new ProgressDialog(context);
                btDialog.setTitle(context.getString(R.string.aguarde_));
                btDialog.setMessage(context.getString(R.string.ligando_bluetooth_));
                btDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, context.getString(R.string.cancelar), (dialog, which) -> {
                    cancelPrint = true;
                    btDialog = null;
                });
                btDialog.show();
            }
            final Handler handler = new Handler(context.getMainLooper());
            handler.postDelayed(() -> {
                if (!cancelPrint)
                    printDocument(context, pData);
            }, 5000);
        } else if (st == -1) {
            Globals.showMessage(context, context.getString(R.string.bluetooth_n_o_dispon_vel_neste_aparelho_));
        } else {
            if (btDialog == null) {
                btDialog = new ProgressDialog(context);
                btDialog.setTitle(context.getString(R.string.aguarde_));
                btDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, context.getString(R.string.cancelar), (dialog, which) -> {
                    cancelPrint = true;
                    btDialog = null;
                });
                btDialog.show();
            }
            btDialog.setMessage(context.getString(R.string.imprimindo_));

            if (mBthConnector==null && mConnectThread==null) {
                getConnectThread(new ConnectThreadInterface() {
                    @Override
                    public boolean onRetry(int retryCount, int errorCode, String errorMessage) {
                        Log.d(TAG, "Retry - Error:" + errorCode + ", " + errorMessage + " - " + retryCount + context.getString(R.string._tentativas));
                        // Returning false ends the connect loop, which then clears mConnectThread.
                        if (cancelPrint)
                            return false;
                        final String message = context.getString(R.string.imprimindo_);

                        ((Activity) context).runOnUiThread(() -> {
                            btDialog.setMessage(message);
                        });

                        return !cancelPrint;
                    }

                    @Override
                    public void onConnected() {
                        try {
                            // Runs on the connect thread, so the whole byte stream is written off
                            // the UI thread; the dialog is closed on the UI thread afterwards.
                            doPrintDocument(pData);
                            ((Activity) context).runOnUiThread(() -> {
                                try {
                                    btDialog.dismiss();
                                } catch (Exception ignore) {
                                }
                                btDialog = null;
                            });

                            // mConnectThread is cleared here while mBthConnector stays set until
                            // the delayed stop(), so a print requested in between takes the
                            // five-second reschedule path.
                            mConnectThread.interrupt();
                            mConnectThread = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    };
                }).start();
            } else // the last print keeps its connection until its delayed stop(): try again after it
                new Handler(context.getMainLooper()).postDelayed(() -> { if (!cancelPrint) printDocument(context, pData); }, 5000);
        }
    }

    @Override
    public String getTag() {
        return TAG;
    }

    /**
     * Writes every line in order: strings go through sendLine, while bitmaps and QR codes become
     * raster bytes. Two extra line feeds follow. The cut and disconnect are posted five seconds
     * later on the main looper, which keeps mBthConnector set until then.
     */
    private void doPrintDocument(PrintDocument pData) {
        for (PrintDocumentLine line : pData.Lines) {
            if (line.Content instanceof String) {
                sendLine(Globals.replaceAccents((String) line.Content), line.Alignment, line.Size);
            } else if (line.Content instanceof Bitmap) {
                Bitmap sourceBitmap = (Bitmap) line.Content;
                // The copy is filled white and the source is drawn over it, so transparent pixels
                // end up white and print as blank.
                Bitmap bmpSaida = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
                bmpSaida.eraseColor(Color.WHITE);

                Canvas canvas = new Canvas(bmpSaida);
                Paint paint = new Paint();
                canvas.drawBitmap(sourceBitmap, 0, 0, paint);

                sendCommand(bitmapToBytes(bmpSaida));

            } else if (line.Content instanceof QRCodeData) {
                QRCodeData qrCodeData = (QRCodeData) line.Content;

                // A 300x300 QR bitmap is taller than 256, so bitmapToBytes scales it to 256x256,
                // giving 32 bytes per row.
                sendCommand(bitmapToBytes(qrCodeData.encodeAsBitmap(300, 300)));
            }

        }
        sendLine("\n", PrintDocumentLine.TEXT_ALIGN.LEFT);
        sendLine("\n", PrintDocumentLine.TEXT_ALIGN.LEFT);
        Handler handler = new Handler(context.getMainLooper());
        int TIME = 5000;
        handler.postDelayed(() -> {
            cut();
            stop();
        }, TIME);
    }

    /**
     * Set the alignment
     * @param align desired alignment
     */
    private void setAlignment(PrintDocumentLine.TEXT_ALIGN align) {
        int a = 0x30; // left
        // Any value other than CENTER or RIGHT keeps the left value.
        switch (align){
            case CENTER:
                a = 0x31;
                break;
            case RIGHT:
                a = 0x32;
                break;
        }
        sendCommand(new byte[]{0x1B, 0x61, (byte)a});
    }

    /**
     * Set the text size
     *
     * @param width
     * @param height
     */
    private void setTextSize(int width, int height) {
        byte[] res = new byte[] {};
        sendCommand(res);
    }

    /**
     * @param size character size value sent to the printer
     */
    private void setTextSize(int size) {
        sendCommand(new byte[]{0x1D, 0x21, (byte) size});
    }

    /**
     * Cut paper
     */
    private void cut() {
        sendCommand(new byte[] {0x1D, 0x56, 0x00});
    }


    /**
     * Ignores width and height and sets no size, so the closing feeds keep whatever size the last
     * text line set.
     */
    private void sendLine(String text, PrintDocumentLine.TEXT_ALIGN alignment, int width, int height) {
        setAlignment(alignment);
        // getBytes uses the platform default charset; document text has its accents replaced
        // before it reaches here.
        sendCommand(text.getBytes());
        sendCommand(new byte[]{0x0A});
    }

    private void sendLine(String text, PrintDocumentLine.TEXT_ALIGN alignment, PrintDocumentLine.TEXT_SIZE size) {
        setAlignment(alignment);
        setTextSize(getTextSizeInt(size));
        sendCommand(text.getBytes());
        sendCommand(new byte[]{0x0A});
    }

    private void sendLine(String text, PrintDocumentLine.TEXT_ALIGN alignment) {
        sendLine(text, alignment, 0, 0);
    }



    /**
     * Logs each command, then writes it; a write failure is printed and swallowed, so the
     * remaining commands of the job are still attempted.
     */
    private void sendCommand(byte[] b) {
        int  len = b.length;
        String s="";
        for (int i=0; i<len; i++) {
            s = s + String.format("", b[i]);
        }
        Log.d(TAG, "====> " + s);
        try {
            mBthConnector.sendData(b);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the line size to the byte for setTextSize; an unmatched value falls back to NORMAL.
     */
    private static int getTextSizeInt(PrintDocumentLine.TEXT_SIZE size) {
        switch (size) {
            case NORMAL:
                return FONT_SIZE_NORMAL;
            case LARGE:
                return FONT_SIZE_LARGE;
            case XLARGE:
                return FONT_SIZE_XLARGE;
            case SMALL:
                return FONT_SIZE_SMALL;
        }
        return FONT_SIZE_NORMAL;
    }

    /**
     * Allocates the whole raster buffer: an 8-byte header holding the width in bytes and the
     * height in rows, each split into low and high bytes, followed by imageWidth*length zero bytes
     * for bitmapToBytes to fill. For example, width 48 and height 256 give low/high 48/0 and 0/1
     * and a 12296-byte array.
     */
    public static byte[] initImageCommand(int imageWidth, int length) {
        byte[] result = new byte[imageWidth * length + 8];
        int width_low = (byte) (imageWidth % 256);
        int width_high = (byte) ((imageWidth - imageWidth % 256) / 256);
        int height_low = (byte) (length % 256);
        int height_high = (byte) ((length - length % 256) / 256);

        byte[] index = new byte[] { 29, 118, 48, 0, (byte) width_low,
                (byte) width_high, (byte) height_low, (byte) height_high };

        System.arraycopy(index, 0, result, 0, index.length);
        return result;
    }

    /**
     * Scales the image to at most 384 dots wide and 256 rows high, keeping its ratio, then packs
     * each row into bytes of eight pixels with the leftmost pixel in the high bit. A pixel prints
     * (bit 1) unless red, green and blue all exceed 160. For example, 500x300 becomes 384x230
     * (384*300/500 = 230.4), giving 48 bytes per row and 48*230+8 = 11048 bytes.
     */
    public byte[] bitmapToBytes(Bitmap image) {
        int width = image.getWidth();
        int height = image.getHeight();
        boolean resize = false;
        if (width > PIXELS_WIDTH) {
            resize = true;
            height = Math.round(((float) PIXELS_WIDTH * height / width));
            width = PIXELS_WIDTH;
        }
        // Checked after the width clamp, so a tall image can be narrowed a second time; 100x600
        // becomes 43x256, which is 6 bytes per row with the last five bits padded.
        if (height > 256) {
            resize = true;
            width = Math.round(((float) 256 * width / height));
            height = 256;
        }
        Bitmap resizedImage = image;
        if (resize) {
            resizedImage = Bitmap.createScaledBitmap(image, width, height, true);
        }

        // From here on, width counts bytes per row, not pixels.
        width = (int) Math.ceil(width / 8f);
        byte[] result = initImageCommand(width, height);
        int offset = 8;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width * 8; i += 8) {
                StringBuilder binaryString = new StringBuilder();
                for (int b = 0; b < 8; b++) {
                    int x = i + b;
                    // Bits past the real image width are padding in the last byte of a row.
                    if (x < resizedImage.getWidth()) {
                        int pixel = resizedImage.getPixel(x, j);
                        int red = (pixel >> 16) & 0xff;
                        int green = (pixel >> 8) & 0xff;
                        int blue = pixel & 0xff;

                        if (red > 160 && green > 160 && blue > 160) {
                            binaryString.append("0");
                        } else {
                            binaryString.append("1");
                        }
                    } else {
                        binaryString.append("0"); // padding
                    }
                }
                int hexValue = Integer.parseInt(binaryString.toString(), 2);
                result[offset] = (byte) hexValue;
                offset++;
            }
        }
        return result;
    }

    @Override
    public int getPixelsWith() {
        return PIXELS_WIDTH;
    }

    /**
     * Callbacks from the connect thread, both invoked off the UI thread: onRetry after each failed
     * try decides whether to continue, and onConnected runs once after success.
     */
    public interface ConnectThreadInterface {
        boolean onRetry(int retryCount, int errorCode, String errorMessage);
        void onConnected();
    }



}
