/*
 * Prints documents on devices whose manufacturer is Gertec through the GEDI printer library rather
 * than raw commands. The constructor initialises GEDI with the context, which must be an Activity.
 * It fetches the IGEDI instance on a separate thread into a static field and records itself in
 * INSTANCE. printDocument hands the document to an AsyncTask whose background method takes the
 * printer interface and initialises it. It then draws each line as text, a QR code or a picture,
 * adds blank space and outputs the page.
 */
package com.lanvitix.bgppdv.printer_agent;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;

import br.com.gertec.gedi.GEDI;
import br.com.gertec.gedi.enums.GEDI_PRNTR_e_Alignment;
import br.com.gertec.gedi.enums.GEDI_PRNTR_e_BarCodeType;
import br.com.gertec.gedi.enums.GEDI_PRNTR_e_Status;
import br.com.gertec.gedi.exceptions.GediException;
import br.com.gertec.gedi.interfaces.IGEDI;
import br.com.gertec.gedi.interfaces.IPRNTR;
import br.com.gertec.gedi.structs.GEDI_PRNTR_st_BarCodeConfig;
import br.com.gertec.gedi.structs.GEDI_PRNTR_st_PictureConfig;
import br.com.gertec.gedi.structs.GEDI_PRNTR_st_StringConfig;

public class Gertec1 extends PrinterDriver {

    public static IGEDI iGEDI;
    public static GEDI_PRNTR_e_Status printStatus;
    public static IPRNTR iPrntr;
    public static Gertec1 INSTANCE;

    private static boolean present = false;
    private final static int PIXELS_WIDTH = 384;

    /**
     * Recomputes the flag on each call from Build.MANUFACTURER, using an exact, case-sensitive
     * match.
     */
    public static boolean isPresent() {
        present = "Gertec".equals(Build.MANUFACTURER);
        return present;
    }

    /**
     * Paint text sizes for each line size; NORMAL also serves as the default.
     */
    private static final float FONT_SIZE_NORMAL = 24;
    private static final float FONT_SIZE_LARGE = 33;
    private static final float FONT_SIZE_XLARGE = 50;
    private static final float FONT_SIZE_SMALL = 17;


    private Context context;

    Gertec1(Context context) {
        super();
        Columns = 32;
        // Bitmaps are drawn by the library, so this driver declares bitmap support.
        BitmapSupport = true;
        this.context = context;
        GEDI.init((Activity) context);
        // Fetching the instance runs off the calling thread; its result lands in the static iGEDI,
        // which PrintDocumentTask reads.
        new Thread(() ->
                iGEDI = GEDI.getInstance((Activity) Gertec1.this.context)
        ).start();
        INSTANCE = this;
    }

    @Override
    public String getTag() {
        return "Gertec";
    }

    @Override
    public void printDocument(Context context, PrintDocument pData) {
        // Returns at once; printing happens on the AsyncTask's background thread, and its outcome
        // is not reported back.
        new PrintDocumentTask(pData).execute();
    }

    @Override
    public int getPixelsWith() {
        return PIXELS_WIDTH;
    }


    private class PrintDocumentTask extends AsyncTask<Integer, Integer, Integer> {
        PrintDocument doc;

        public PrintDocumentTask(PrintDocument pData) {
            this.doc = pData;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Integer... v) {
            try {
                iPrntr = iGEDI.getPRNTR();
                iPrntr.Init();

                for (PrintDocumentLine line : this.doc.Lines) {
                    // A fresh config for each line, so alignment and size don't carry over from
                    // the previous line.
                    GEDI_PRNTR_st_StringConfig stringConfig = new GEDI_PRNTR_st_StringConfig(new Paint());

                    if (line.Content instanceof String) {

                        switch (line.Alignment) {
                            case LEFT:
                                // Paint.Align constants are looked up by name; an alignment with
                                // no matching case keeps the Paint default.
                                stringConfig.paint.setTextAlign(Paint.Align.valueOf("LEFT"));
                                break;
                            case CENTER:
                                stringConfig.paint.setTextAlign(Paint.Align.valueOf("CENTER"));
                                break;
                            case RIGHT:
                                stringConfig.paint.setTextAlign(Paint.Align.valueOf("RIGHT"));
                        }


                        float size = FONT_SIZE_NORMAL;
                        switch (line.Size) {
                            case SMALL:
                                size = FONT_SIZE_SMALL;
                                break;
                            case LARGE:
                                size = FONT_SIZE_LARGE;
                                break;
                            case XLARGE:
                                size = FONT_SIZE_XLARGE;
                        }


                        stringConfig.paint.setTextSize(size);
                        stringConfig.offset = 0;
                        stringConfig.lineSpace = 0;

                        iPrntr.DrawStringExt(stringConfig, (String) line.Content);
                    } else if (line.Content instanceof QRCodeData) {

                        GEDI_PRNTR_st_BarCodeConfig barCodeConfig = new GEDI_PRNTR_st_BarCodeConfig();

                        barCodeConfig.barCodeType = GEDI_PRNTR_e_BarCodeType.QR_CODE;
                        // The QR code is drawn at 300x300 from the payload's Content text, not
                        // from a rendered bitmap.
                        barCodeConfig.height = 300;
                        barCodeConfig.width = 300;
                        iPrntr.DrawBarCode(barCodeConfig, ((QRCodeData) line.Content).Content);
                    } else if (line.Content instanceof Bitmap) {
                        GEDI_PRNTR_st_PictureConfig pictureConfig = new GEDI_PRNTR_st_PictureConfig();
                        pictureConfig.alignment = GEDI_PRNTR_e_Alignment.CENTER;
                        // Every picture gets the same centred 40x40 config, whatever the bitmap's
                        // own size.
                        pictureConfig.height = 40;
                        pictureConfig.width = 40;
                        iPrntr.DrawPictureExt(pictureConfig, (Bitmap) line.Content);
                    }
                }

                // Adds blank space after the last line; Output then sends the drawn page to the
                // printer.
                iPrntr.DrawBlankLine(200);
                iPrntr.Output();
            } catch (GediException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... v) {
        }

        @Override
        protected void onPostExecute(Integer status) {

        }

    }
}
