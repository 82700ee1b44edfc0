/*
 * Holds the ordered lines a printer driver renders. Each addLine overload wraps the content in a
 * PrintDocumentLine with the given or default alignment and size, then appends it or inserts it at
 * an index.
 */
package com.lanvitix.bgppdv.printer_agent;

import java.util.ArrayList;

public class PrintDocument
{
    ArrayList<PrintDocumentLine> Lines = new ArrayList<>();

    void addLine(Object content) {
        Lines.add(new PrintDocumentLine(content));
    }

    void addLine(Object content, PrintDocumentLine.TEXT_ALIGN align) {
        Lines.add( new PrintDocumentLine(content, align));
    }

    /**
     * Bold is always false here; only the column-crop flag comes from the caller.
     */
    void addLine(Object content, PrintDocumentLine.TEXT_ALIGN align, boolean cropToCol)
    {
        Lines.add(new PrintDocumentLine(content, align, PrintDocumentLine.TEXT_SIZE.NORMAL, false, cropToCol));
    }

    void addLine(Object content, PrintDocumentLine.TEXT_ALIGN align, PrintDocumentLine.TEXT_SIZE size) {
        Lines.add(new PrintDocumentLine(content, align, size));
    }

    /**
     * Indexed overloads follow ArrayList.add(int, E), so an index outside 0..size throws
     * IndexOutOfBoundsException.
     */
    void addLine(int index, Object content) {
        Lines.add(index, new PrintDocumentLine(content));
    }

    void addLine(int index, Object content, PrintDocumentLine.TEXT_ALIGN  align) {
        Lines.add( index, new PrintDocumentLine(content, align));
    }

    void addLine(int index, Object content, PrintDocumentLine.TEXT_ALIGN align, PrintDocumentLine.TEXT_SIZE size) {
        Lines.add(index, new PrintDocumentLine(content, align, size));
    }
}
