/*
 * A printer driver that does nothing: printDocument ignores its input, and the reported pixel
 * width is zero.
 */
package com.lanvitix.bgppdv.printer_agent;

import android.content.Context;

public class NullPrinter extends PrinterDriver {
        public String getTag() {return "Null printer";}

        public void printDocument(Context context, PrintDocument document)
        {

        }

        @Override
        public int getPixelsWith() {
                return 0;
        }

};
