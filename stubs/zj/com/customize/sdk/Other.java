// Stand-in for the zj printer SDK (zj.com.customize.sdk.Other): image to ESC/POS raster conversion.
package zj.com.customize.sdk;

import android.graphics.Bitmap;

public class Other {
    public static Bitmap resizeImage(Bitmap bitmap, int w, int h) {
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    // Grey = luminance, with transparent parts taken as white paper.
    public static Bitmap toGrayscale(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        for (int i = 0; i < px.length; i++) {
            int c = px[i], a = c >>> 24;
            int lum = (((c >> 16) & 0xFF) * 299 + ((c >> 8) & 0xFF) * 587 + (c & 0xFF) * 114) / 1000;
            int g = 255 - a * (255 - lum) / 255;
            px[i] = 0xFF000000 | (g << 16) | (g << 8) | g;
        }
        Bitmap gray = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        gray.setPixels(px, 0, w, 0, 0, w, h);
        return gray;
    }

    // One byte per pixel, row by row: 1 = black (grey below 128), 0 = white.
    public static byte[] thresholdToBWPic(Bitmap gray) {
        int w = gray.getWidth(), h = gray.getHeight();
        int[] px = new int[w * h];
        gray.getPixels(px, 0, w, 0, 0, w, h);
        byte[] bw = new byte[px.length];
        for (int i = 0; i < px.length; i++) {
            bw[i] = (byte) ((px[i] & 0xFF) < 128 ? 1 : 0);
        }
        return bw;
    }

    // Each pixel row as its own raster image: GS v 0 m xL xH 1 0, then the row packed 8 pixels a byte.
    public static byte[] eachLinePixToCmd(byte[] src, int nWidth, int nMode) {
        int rowBytes = (nWidth + 7) / 8;
        int rows = src.length / nWidth;
        byte[] cmd = new byte[rows * (8 + rowBytes)];
        int k = 0;
        for (int y = 0; y < rows; y++) {
            cmd[k++] = 0x1D;
            cmd[k++] = 0x76;
            cmd[k++] = 0x30;
            cmd[k++] = (byte) nMode;
            cmd[k++] = (byte) rowBytes;
            cmd[k++] = (byte) (rowBytes >> 8);
            cmd[k++] = 1;
            cmd[k++] = 0;
            for (int x = 0; x < nWidth; x++) {
                if (src[y * nWidth + x] != 0) cmd[k + x / 8] |= (byte) (0x80 >> (x % 8));
            }
            k += rowBytes;
        }
        return cmd;
    }
}
