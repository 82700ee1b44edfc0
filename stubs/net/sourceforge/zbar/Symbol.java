// Stand-in for the ZBar Android library (net.sourceforge.zbar.Symbol).
package net.sourceforge.zbar;

public class Symbol {
    public static final int QRCODE = 64;
    private final String data;

    Symbol(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
