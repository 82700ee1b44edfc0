/*
 * Prints a PrintDocument's text lines on a Gertec device through the GEDI printer interface,
 * drawing each string with an Android Paint. The constructor starts a background thread that fills
 * the static iGedi and the iPrint field. printDocument shows a progress dialog and posts
 * doPrintDocument to the calling thread's looper; that method re-fetches the printer from iGedi,
 * sets font size and alignment per line, draws the text, adds blank lines and outputs. A
 * GediException closes the dialog and shows an error toast. getInstance keeps one shared instance
 * bound to the first Activity passed to it.
 */
package com.lanvitix.bgppdv.printer_agent;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import br.com.gertec.gedi.GEDI;
import br.com.gertec.gedi.enums.GEDI_PRNTR_e_Status;
import br.com.gertec.gedi.exceptions.GediException;
import br.com.gertec.gedi.impl.Gedi;
import br.com.gertec.gedi.interfaces.IGEDI;
import br.com.gertec.gedi.interfaces.IPRNTR;
import br.com.gertec.gedi.structs.GEDI_PRNTR_st_PictureConfig;
import br.com.gertec.gedi.structs.GEDI_PRNTR_st_StringConfig;

import com.lanvitix.bgppdv.Globals;
import com.lanvitix.bgppdv.R;

public class GPOS800 extends PrinterDriver
{
    private static final String TAG = "GPOS800";
    /**
     * Holds the instance created by getInstance; the public constructor can still create further
     * instances.
     */
    private static GPOS800 INSTANCE;

    /**
     * SMALL and NORMAL map to the same size, 24.
     */
    private final static int FONT_SIZE_SMALL = 24;
    private final static int FONT_SIZE_NORMAL = 24;
    private final static int FONT_SIZE_LARGE = 32;
    private final static int FONT_SIZE_XLARGE = 42;

    private boolean isPrintInit = false;
    private IPRNTR iPrint = null;
    /**
     * One Paint is reused for every line and every print, so size and alignment carry over until
     * the next line sets them.
     */
    private GEDI_PRNTR_st_StringConfig stringConfig = new GEDI_PRNTR_st_StringConfig(new Paint());
    private GEDI_PRNTR_e_Status status = GEDI_PRNTR_e_Status.UNKNOWN_ERROR;
    private GEDI_PRNTR_st_PictureConfig pictureConfig;
    private Typeface typeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);

    private ProgressDialog btDialog = null;
    private boolean cancelPrint = false;

    public static IGEDI iGedi;

    Activity context;

    public GPOS800(Activity context)
    {
        this.context = context;
        Columns = 32;

        startIGEDI();
    }

    /**
     * Not synchronized; once an instance exists, the Activity passed on later calls is ignored.
     */
    public static GPOS800 getInstance(Activity context) {
        if (INSTANCE == null) {
            INSTANCE = new GPOS800(context);
        }
        return INSTANCE;
    }

    public static boolean isPresent() {
        return Build.DEVICE.equals("SmartG800");
    }

    /**
     * The second assignment replaces the first, so iGedi ends up holding GEDI.getInstance's
     * result. The sleep only delays this background thread and nothing waits for it, so a print
     * must not run before iGedi is set.
     */
    private void startIGEDI() {
        new Thread(() -> {
            iGedi = new Gedi(context);
            iGedi = GEDI.getInstance(context);
            iPrint = iGedi.getPRNTR();
            try {
                new Thread().sleep(250);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }).start();
    }

    @Override
    public void printDocument(Context context, PrintDocument pData) {
        cancelPrint = false;
        btDialog = new ProgressDialog(context);
        btDialog.setTitle(context.getString(R.string.aguarde_));
        btDialog.show();
        btDialog.setMessage(context.getString(R.string.imprimindo_));

        // new Handler() binds to the calling thread's looper, so the print runs later on that
        // thread; context must be an Activity for the runOnUiThread casts.
        new Handler().post(() -> {
            try {
                doPrintDocument(pData);

                ((Activity) context).runOnUiThread(() -> {
                    if (btDialog != null) {
                        btDialog.dismiss();
                    }
                    btDialog = null;
                });
            } catch (GediException e) {
                e.printStackTrace();
                ((Activity) context).runOnUiThread(() -> {
                    if (btDialog != null) {
                        btDialog.dismiss();
                    }
                    btDialog = null;
                    Toast.makeText(context, R.string.erro_ao_acessar_a_impressora_1, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    @Override
    public int getPixelsWith() {
        return 400;
    }

    @Override
    public String getTag() {
        return TAG;
    }

    /**
     * Requires iGedi to be set already by startIGEDI's thread. Each line's setTextSize replaces
     * the 20f size set here before anything is drawn. Size and alignment are also set for lines
     * whose Content is not a String, though those lines are not drawn.
     */
    private void doPrintDocument(PrintDocument pData) throws GediException {
        iPrint = iGedi.getPRNTR();
        iPrint.Init();
        stringConfig.paint.setTextSize(20f);
        stringConfig.paint.setTypeface(typeface);
        for (PrintDocumentLine pDLine : pData.Lines) {
            setTextSize(pDLine.Size);
            setAlignment(pDLine.Alignment);
            if (pDLine.Content instanceof String) {
                sendLine(Globals.replaceAccents((String) pDLine.Content));
            }
        }
        // Adds five blank lines after the text, then Output() sends the job.
        iPrint.DrawBlankLine(5);
        iPrint.Output();
    }

    private void setAlignment(PrintDocumentLine.TEXT_ALIGN align) {
        switch (align) {
            case CENTER:
                stringConfig.paint.setTextAlign(Paint.Align.CENTER);
                break;
            case RIGHT:
                stringConfig.paint.setTextAlign(Paint.Align.RIGHT);
                break;
            default:
                stringConfig.paint.setTextAlign(Paint.Align.LEFT);
                break;
        }
    }

    private void setTextSize(PrintDocumentLine.TEXT_SIZE size) {
        switch (size) {
            case SMALL:
                stringConfig.paint.setTextSize(FONT_SIZE_SMALL);
                break;
            case NORMAL:
                stringConfig.paint.setTextSize(FONT_SIZE_NORMAL);
                break;
            case LARGE:
                stringConfig.paint.setTextSize(FONT_SIZE_LARGE);
                break;
            case XLARGE:
                stringConfig.paint.setTextSize(FONT_SIZE_XLARGE);
                break;
            default:
                stringConfig.paint.setTextSize(FONT_SIZE_NORMAL);
                break;
        }
    }

    private void sendLine(String line) throws GediException {
        iPrint.DrawStringExt(stringConfig, line);
    }
}
