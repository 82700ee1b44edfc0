package com.lanvitix.bgppdv.printer_agent;

import com.lanvitix.bgppdv.Globals;

import java.util.ArrayList;
import java.util.List;

/**
 * Text counterpart of PrinterAgent.renderToBitmap: lays the document out in a fixed number of
 * monospace columns. Sizes have no text form and are ignored; QR codes and bitmaps are skipped.
 */
public class TextRender {

    public static String printDocument(PrintDocument doc, int columns) {
        List<String> rows = new ArrayList<>();

        for (PrintDocumentLine line : doc.Lines) {
            String text;
            if (line.Content instanceof String)
                text = (String) line.Content;
            else if (line.Content instanceof PrintDocumentDivider)
                text = Globals.leftPadding("", "-", columns);
            else
                continue;

            // Same anchors as renderToBitmap: LEFT at the margin, CENTER in the middle, RIGHT at
            // the end. A line longer than the columns is left as it is.
            switch (line.Alignment) {
                case CENTER:
                    text = Globals.leftPadding(text, " ", (columns + text.length()) / 2);
                    break;
                case RIGHT:
                    text = Globals.leftPadding(text, " ", columns);
                    break;
            }
            rows.add(text);
        }

        return String.join("\n", rows);
    }
}
