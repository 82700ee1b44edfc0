package com.lanvitix.bgppdv.printer_agent;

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
                text = repeat('-', columns);
            else
                continue;

            // Same anchors as renderToBitmap: LEFT at the margin, CENTER in the middle, RIGHT at
            // the end. A line longer than the columns is left as it is.
            int free = Math.max(0, columns - text.length());
            switch (line.Alignment) {
                case CENTER:
                    text = repeat(' ', free / 2) + text;
                    break;
                case RIGHT:
                    text = repeat(' ', free) + text;
                    break;
            }
            rows.add(text);
        }

        return String.join("\n", rows);
    }

    private static String repeat(char c, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++)
            sb.append(c);
        return sb.toString();
    }
}
