// Stand-in for the ZBar Android library (net.sourceforge.zbar.ImageScanner). Decoding is handed to zxing
// core; only QR codes are decoded, and the density settings have no zxing counterpart.
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.util.ArrayList;
import java.util.List;

public class ImageScanner {
    private boolean qrEnabled = true;
    private SymbolSet results = new SymbolSet(new ArrayList<>());

    public void setConfig(int symbol, int config, int value) {
        if (config == Config.ENABLE && (symbol == 0 || symbol == Symbol.QRCODE)) qrEnabled = value != 0;
    }

    public int scanImage(Image image) {
        List<Symbol> found = new ArrayList<>();
        if (qrEnabled) {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width, image.height,
                    0, 0, image.width, image.height, false);
            try {
                for (Result r : new QRCodeMultiReader().decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)))) {
                    found.add(new Symbol(r.getText()));
                }
            } catch (NotFoundException e) {
                // no symbol in this frame
            }
        }
        results = new SymbolSet(found);
        return found.size();
    }

    public SymbolSet getResults() {
        return results;
    }
}
