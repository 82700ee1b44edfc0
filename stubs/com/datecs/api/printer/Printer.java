// Stand-in for the Datecs printer SDK (com.datecs.api.printer.Printer): ESC/POS commands written to the
// OutputStream it was given.
package com.datecs.api.printer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class Printer {
    private static boolean debug;
    private final OutputStream out;

    public Printer(InputStream in, OutputStream out) throws IOException {
        this.out = out;
    }

    public static void setDebug(boolean on) {
        debug = on;
    }

    public void close() {
        try {
            out.flush();
        } catch (IOException e) {
            if (debug) e.printStackTrace();
        }
    }

    // The remote printer is not queried: the stand-in reports an empty information record.
    public PrinterInformation getInformation() throws IOException {
        return new PrinterInformation();
    }

    public void printText(byte[] data) throws IOException {
        out.write(data);
    }

    public void printText(String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    public void write(byte[] data) throws IOException {
        out.write(data);
    }

    // ESC @: initialize printer.
    public void reset() throws IOException {
        out.write(new byte[]{0x1B, 0x40});
    }

    // ESC J n: feed n dots, in steps of at most 255.
    public void feedPaper(int dots) throws IOException {
        for (; dots > 0; dots -= 255) {
            out.write(new byte[]{0x1B, 0x4A, (byte) Math.min(dots, 255)});
        }
    }

    // BEL.
    public void beep() throws IOException {
        out.write(0x07);
    }

    public void flush() throws IOException {
        out.flush();
    }
}
