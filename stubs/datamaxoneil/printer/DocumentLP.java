// Stand-in for the Datamax-O'Neil printer SDK (datamaxoneil.printer.DocumentLP): a line-print document,
// text in, bytes out.
package datamaxoneil.printer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class DocumentLP {
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();

    public DocumentLP(String fontName) {
    }

    public void clear() {
        data.reset();
    }

    // Writes the text and ends the line.
    public void writeText(String text) {
        data.writeBytes((text + "\n").getBytes(StandardCharsets.ISO_8859_1));
    }

    public byte[] getDocumentData() {
        return data.toByteArray();
    }
}
