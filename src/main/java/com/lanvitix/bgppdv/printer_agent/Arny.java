/*
 * A PrinterDriver that prints through the GEDI printer API, at 384 dots per line and 32 columns.
 * The constructor initializes GEDI with an Activity and fetches the GEDI instance on a background
 * thread into GPOS800.iGedi, which isPresent and printing both read. printDocument hands the
 * document to an AsyncTask that turns each line into one printer call by content type, then feeds
 * blank space and outputs the page.
 */
package com.lanvitix.bgppdv.printer_agent;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;

import br.com.gertec.gedi.GEDI;
import br.com.gertec.gedi.enums.GEDI_PRNTR_e_Alignment;
import br.com.gertec.gedi.enums.GEDI_PRNTR_e_BarCodeType;
import br.com.gertec.gedi.enums.GEDI_PRNTR_e_Status;
import br.com.gertec.gedi.exceptions.GediException;
import br.com.gertec.gedi.interfaces.IPRNTR;
import br.com.gertec.gedi.structs.GEDI_PRNTR_st_BarCodeConfig;
import br.com.gertec.gedi.structs.GEDI_PRNTR_st_PictureConfig;
import br.com.gertec.gedi.structs.GEDI_PRNTR_st_StringConfig;

public class Arny extends PrinterDriver {
    private final static int PIXELS_WIDTH = 384;
    private final static float FONT_SIZE_SMALL = 17;
    private final static float FONT_SIZE_NORMAL = 24;
    private final static float FONT_SIZE_LARGE = 33;
    private final static float FONT_SIZE_XLARGE = 50;
    public static Arny INSTANCE = null;
    private static Context context;
    private static GEDI_PRNTR_e_Status printStatus;
    private static IPRNTR iPrntr;
    private static boolean present = false;

    /**
     * The context must be an Activity because of the casts. iGedi is assigned on a separate
     * thread, so any call that reads it depends on that thread having finished.
     */
    Arny(Context context) {
        Columns = 32;
        BitmapSupport = true;
        PixelsWidth = PIXELS_WIDTH;

        Arny.context = context;
        GEDI.init((Activity) Arny.context);
        new Thread(() -> GPOS800.iGedi = GEDI.getInstance((Activity) Arny.context)).start();

        INSTANCE = this;
    }

    /**
     * Synchronized so that concurrent first calls create a single instance. The static context is
     * replaced on every call, even when the instance is reused.
     */
    public synchronized static Arny getINSTANCE(Context ctx) {
        if (INSTANCE == null) {
            INSTANCE = new Arny(ctx);
        }
        context = ctx;
        return INSTANCE;
    }

    /**
     * Refreshes the shared iPrntr and printStatus. The result comes from Build.HARDWARE, not from
     * the status read. On any exception, such as iGedi not being set yet, the error is logged and
     * the last value of present is returned, which starts as false.
     */
    public static boolean isPresent() {
        try {
            iPrntr = GPOS800.iGedi.getPRNTR();
            printStatus = iPrntr.Status();
            present = "".equals(Build.HARDWARE);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return present;
    }

    @Override
    public String getTag() {
        return "Arny";
    }

    @Override
    public void printDocument(Context context, PrintDocument doc) {
        // Returns at once and prints on a background thread; the context argument is not used.
        new PrintDocumentTask(doc).execute();
    }

    @Override
    public int getPixelsWith() {
        return PIXELS_WIDTH;
    }

    @SuppressLint("StaticFieldLeak")
    private class PrintDocumentTask extends AsyncTask<Integer, Integer, Integer> {
        PrintDocument doc;

        public PrintDocumentTask(PrintDocument doc) {
            super();
            this.doc = doc;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            try {
                iPrntr = GPOS800.iGedi.getPRNTR();
                iPrntr.Init();

                for (PrintDocumentLine line : doc.Lines) {
                    // A new Paint for each line, so alignment and size do not carry over from the
                    // previous line.
                    Paint p = new Paint();
                    GEDI_PRNTR_st_StringConfig stringConfig = new GEDI_PRNTR_st_StringConfig(p);

                    if (line.Content instanceof String) {
                        switch (line.Alignment) {
                            case LEFT:
                                stringConfig.paint.setTextAlign(Paint.Align.valueOf("LEFT"));
                                break;
                            case CENTER:
                                stringConfig.paint.setTextAlign(Paint.Align.valueOf("CENTER"));
                                break;
                            case RIGHT:
                                stringConfig.paint.setTextAlign(Paint.Align.valueOf("RIGHT"));
                                break;
                        }

                        // Text sizes are 17, 24, 33 and 50; NORMAL is also the default when no
                        // case matches.
                        float fs = FONT_SIZE_NORMAL;
                        switch (line.Size) {
                            case SMALL:
                                fs = FONT_SIZE_SMALL;
                                break;
                            case NORMAL:
                                fs = FONT_SIZE_NORMAL;
                                break;
                            case LARGE:
                                fs = FONT_SIZE_LARGE;
                                break;
                            case XLARGE:
                                fs = FONT_SIZE_XLARGE;
                                break;
                        }

                        stringConfig.paint.setTextSize(fs);
                        stringConfig.offset = 0;
                        stringConfig.lineSpace = 0;
                        iPrntr.DrawStringExt(stringConfig, (String) line.Content);
                    } else if (line.Content instanceof QRCodeData) {
                        // The QR code is always 300 by 300, whatever the line width.
                        GEDI_PRNTR_st_BarCodeConfig barCodeConfig = new GEDI_PRNTR_st_BarCodeConfig();
                        barCodeConfig.barCodeType = GEDI_PRNTR_e_BarCodeType.QR_CODE;
                        barCodeConfig.height = 300;
                        barCodeConfig.width = 300;
                        iPrntr.DrawBarCode(barCodeConfig, ((QRCodeData) line.Content).Content);
                    } else if (line.Content instanceof Bitmap) {
                        Bitmap b = (Bitmap) line.Content;
                        // The mutable ARGB copy is filled with white and the original is drawn on
                        // top, so transparent pixels print as white. The picture is centered at
                        // its own size.
                        Bitmap bitmap = b.copy(Bitmap.Config.ARGB_8888, true);
                        bitmap.eraseColor(Color.WHITE);
                        Canvas canvas = new Canvas(bitmap);
                        canvas.drawBitmap(b, 0, 0, new Paint());
                        GEDI_PRNTR_st_PictureConfig pictureConfig = new GEDI_PRNTR_st_PictureConfig();
                        pictureConfig.alignment = GEDI_PRNTR_e_Alignment.CENTER;
                        pictureConfig.height = bitmap.getHeight();
                        pictureConfig.width = bitmap.getWidth();
                        iPrntr.DrawPictureExt(pictureConfig, bitmap);
                    } else if (line.Content instanceof PrintDocumentDivider) {
                        // A 384 by 2 bitmap with a black line drawn from (0,2) to (384,0); the
                        // other pixels stay transparent.
                        Bitmap bitmap = Bitmap.createBitmap(PIXELS_WIDTH, 2, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        Paint paint = new Paint();
                        paint.setColor(Color.BLACK);
                        canvas.drawLine(0, 2, PIXELS_WIDTH, 0, paint);

                        GEDI_PRNTR_st_PictureConfig pictureConfig = new GEDI_PRNTR_st_PictureConfig();
                        pictureConfig.alignment = GEDI_PRNTR_e_Alignment.CENTER;
                        pictureConfig.height = 2;
                        pictureConfig.width = PIXELS_WIDTH;
                        iPrntr.DrawPictureExt(pictureConfig, bitmap);
                    }
                }
                iPrntr.DrawBlankLine(200);
                iPrntr.Output();
            } catch (GediException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }
    }
}
