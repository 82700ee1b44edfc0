// Stand-in for the ZBar Android library (net.sourceforge.zbar.Image). Only 8-bit grey ("Y800") data is
// read: the first width*height bytes.
package net.sourceforge.zbar;

public class Image {
    final int width;
    final int height;
    byte[] data;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
