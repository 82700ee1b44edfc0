// Stand-in for the Gertec GEDI SDK (br.com.gertec.gedi.impl.Gedi). The printer keeps what it was asked to
// print in PRINTED, one readable item per call, so a run can read it back.
package br.com.gertec.gedi.impl;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import br.com.gertec.gedi.enums.GEDI_PRNTR_e_Status;
import br.com.gertec.gedi.interfaces.IGEDI;
import br.com.gertec.gedi.interfaces.IPRNTR;
import br.com.gertec.gedi.structs.GEDI_PRNTR_st_BarCodeConfig;
import br.com.gertec.gedi.structs.GEDI_PRNTR_st_PictureConfig;
import br.com.gertec.gedi.structs.GEDI_PRNTR_st_StringConfig;

public class Gedi implements IGEDI {
    public static final List<String> PRINTED = new CopyOnWriteArrayList<>();

    private final IPRNTR prntr = new IPRNTR() {
        // Empty here; the Gertec SDK prepares the printer.
        public void Init() {
        }

        public GEDI_PRNTR_e_Status Status() {
            // Always OK here; the Gertec SDK reports the real printer's state.
            return GEDI_PRNTR_e_Status.OK;
        }

        public void DrawStringExt(GEDI_PRNTR_st_StringConfig config, String text) {
            PRINTED.add("TEXT " + config.paint.getTextAlign() + " " + (int) config.paint.getTextSize() + " " + text);
        }

        public void DrawBarCode(GEDI_PRNTR_st_BarCodeConfig config, String data) {
            PRINTED.add("BARCODE " + config.barCodeType + " " + config.width + "x" + config.height + " " + data);
        }

        public void DrawPictureExt(GEDI_PRNTR_st_PictureConfig config, Bitmap bitmap) {
            PRINTED.add("PICTURE " + config.alignment + " " + config.width + "x" + config.height);
        }

        public void DrawBlankLine(int height) {
            PRINTED.add("BLANK " + height);
        }

        // Only records a marker; the SDK prints the queued drawing.
        public void Output() {
            PRINTED.add("OUTPUT");
        }
    };

    public Gedi(Context context) {
    }

    public IPRNTR getPRNTR() {
        return prntr;
    }
}
