/*
 * Uses the device camera and ZBar to read QR codes and hands the decoded texts to a listener. init
 * opens the camera, limits an ImageScanner to QR codes and places a CameraPreview surface in the
 * given frame; its surface callbacks start the preview and register previewCb, which decodes
 * frames only while scanning is true. startScan arms scanning, opening the camera first when it
 * was released; a decode with a listener present clears scanning and stops the preview, so one
 * result comes per startScan. stop releases the camera, and the running and scanning flags are
 * shared between these calls and the camera callbacks.
 */
package com.lanvitix.bgppdv.classes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.List;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class Scanner {
    private static final String TAG = "Scanner";

    private final ScannerInterface listener;
    private final Context context;
    private final FrameLayout preview;

    /**
     * Null before init, after a failed open and after stop; startScan takes null as a signal to
     * call init again.
     */
    private Camera mCamera;
    private CameraPreview mPreview;
    private Handler autoFocusHandler;

    private ImageScanner scanner;

    /**
     * running marks an opened, set-up camera; scanning marks that frames are decoded and the focus
     * loop keeps going.
     */
    private boolean running = false;
    private boolean scanning = false;

    public interface ScannerInterface {
        public void onScan(String[] data);
    }

    public Scanner(Context context, FrameLayout scannerFrame, ScannerInterface listener) {
        this.context = context;
        this.preview = scannerFrame;
        this.listener = listener;
    }

    public void init() {
        // A repeated init while running does nothing, so the camera is not opened twice.
        if (running) {
            return;
        }

        running = true;

        // The no-argument Handler binds to the calling thread's Looper, so init must run on a
        // thread that has one.
        autoFocusHandler = new Handler();

        mCamera = getCameraInstance();
        if (mCamera == null) {
            // no camera to scan with (in use or absent): a later init tries again
            running = false;
            return;
        }

        scanner = new ImageScanner();
        scanner.setConfig(0, Config.X_DENSITY, 3);
        scanner.setConfig(0, Config.Y_DENSITY, 3);

        // Symbol type 0 applies the setting to all symbologies, so every type is disabled and then
        // only QR is enabled.
        scanner.setConfig(0, Config.ENABLE, 0);
        scanner.setConfig(Symbol.QRCODE, Config.ENABLE, 1);


        mPreview = new CameraPreview(context, mCamera, previewCb, autoFocusCB);

        // Clearing the frame leaves a single preview surface after repeated inits.
        preview.removeAllViews();
        preview.addView(mPreview);
    }

    public void stop() {
        if (!running) {
            return;
        }

        // Flags are cleared before releasing so callbacks arriving meanwhile do nothing.
        scanning = false;
        running = false;

        // Failures are swallowed so stop always finishes; turnLightOff throws when no camera is
        // open.
        try {
            turnLightOff();
        } catch (Exception e) {
        }

        try {
            releaseCamera();
        } catch (Exception e) {
        }
    }

    public void startScan() {
        if (mCamera == null) {
            init();
        }

        // When the camera is still unavailable, or a scan is already armed, nothing more is done.
        if (mCamera == null || scanning) {
            return;
        }

        scanning = true;

        try {
            // The focus callback starts the repeating focus loop now that scanning is true.
            mCamera.autoFocus(autoFocusCB);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Restarts a preview that a successful scan stopped; the preview callback is still
            // registered from surfaceChanged.
            mCamera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }

        running = true;
    }

    /**
     * Cancels any focus in progress and starts a new one with the looping callback.
     */
    public void autoFocus() {
        mCamera.cancelAutoFocus();
        try {
            mCamera.autoFocus(autoFocusCB);
        } catch (Exception e) {
        }
    }

    /**
     * Returns null when opening fails, which init treats as no camera available.
     */
    private static Camera getCameraInstance() {
        Camera c = null;
        try {
            c = Camera.open(); // attempt to get a Camera instance
        } catch (Exception e) {
            e.printStackTrace();
            // Camera is not available (in use or does not exist)
        }
        return c; // returns null if camera is unavailable
    }

    private void releaseCamera() {
        if (mCamera != null) {
            // The surface callback is removed first so surfaceChanged cannot restart a released
            // camera, and the preview callback is cleared so no more frames reach previewCb.
            mPreview.getHolder().removeCallback(mPreview);
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release(); // release the camera for other applications
            mCamera = null;
        }
    }

    // Mimic continuous auto-focusing
    private final Runnable doAutoFocus = new Runnable() {
        public void run() {
                // stop clears running, so a run already posted before stop does nothing.
                if (mCamera != null && running) {
                    try {
                        mCamera.autoFocus(autoFocusCB);
                    } catch (Exception e) {
                    }
                }
        }
    };

    private final Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera) {
            if (!scanning) {
                return;
            }

            Camera.Parameters parameters = camera.getParameters();
            Size size = parameters.getPreviewSize();

            // "Y800" makes ZBar read the first width*height bytes as greyscale; the default NV21
            // preview format begins with exactly that luminance plane.
            Image barcode = new Image(size.width, size.height, "Y800");
            barcode.setData(data);

            int result = scanner.scanImage(barcode);

            // scanImage returns the number of symbols found, so 0 means this frame held none.
            if (result != 0) {
                SymbolSet syms = scanner.getResults();

                String[] datas = new String[syms.size()];
                int val = 0;
                for (Symbol sym : syms) {
                    datas[val++] = sym.getData();
                }

                if (listener != null) {
                    // scanning is cleared before the callback so frames arriving meanwhile are
                    // ignored, and the preview stays stopped until startScan restarts it.
                    scanning = false;
                    listener.onScan(datas);

                    mCamera.stopPreview();
                }
            }
        }
    };

    // Mimic continuous auto-focusing
    private final AutoFocusCallback autoFocusCB = new AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            Log.d(TAG, "AutoFocus");
            // Each finished focus schedules another one 1000 ms later through doAutoFocus, and the
            // loop ends once scanning is false.
            if (scanning) {
                autoFocusHandler.postDelayed(doAutoFocus, 1000);
            }
        }
    };

    private void turnLightOff() {
        Parameters params = mCamera.getParameters();
        params.setFlashMode(Parameters.FLASH_MODE_OFF);
        mCamera.setParameters(params);
    }

    /**
     * Surface that shows the camera preview and draws a line across its vertical middle.
     */
    class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

        private SurfaceHolder mHolder;
        private final Camera mCamera;
        private final PreviewCallback previewCallback;
        private AutoFocusCallback autoFocusCallback;

        public CameraPreview(Context context, Camera camera, PreviewCallback previewCb, AutoFocusCallback autoFocusCb) {
            super(context);
            mCamera = camera;

            previewCallback = previewCb;

            autoFocusCallback = autoFocusCb;

            Parameters parameters = mCamera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            // When continuous-picture focus is supported it is selected and the stored callback is
            // dropped, so the focus call in surfaceChanged starts no loop; startScan still passes
            // the outer callback.
            for (String mode : focusModes) {
                if (mode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    Log.d(TAG, "Setting "+Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    autoFocusCallback = null;
                    break;
                }
            }
            camera.setParameters(parameters);

            mHolder = getHolder();
            mHolder.addCallback(this);
            // Needed by older Android versions to show a camera preview; newer versions ignore it.
            mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        public void surfaceCreated(SurfaceHolder holder) {
            try {
                // Without this the surface view skips draw, and the middle line would not appear.
                setWillNotDraw(false);
                mCamera.setPreviewDisplay(holder);
            } catch (IOException e) {
                Log.d("DBG", "Error setting camera preview: " + e.getMessage());
            }
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            if (mHolder.getSurface() == null) {
                return;
            }

            // Stopping an idle preview may throw, which is ignored.
            try {
                mCamera.stopPreview();
            } catch (Exception e) {
            }

            try {
                // Rotates only the on-screen preview by 90 degrees; the frame bytes passed to
                // previewCb keep the sensor's orientation.
                mCamera.setDisplayOrientation(90);
                mCamera.setPreviewDisplay(mHolder);
                // Frames flow from here on, but previewCb ignores them until startScan sets
                // scanning.
                mCamera.setPreviewCallback(previewCallback);
                mCamera.startPreview();
            } catch (Exception e) {
                Log.d("DBG", "Error starting camera preview: " + e.getMessage());
                return;
            }

            try {
                mCamera.autoFocus(autoFocusCallback);
            } catch (Exception e) {
            }
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);

            // A default Paint draws a black hairline.
            Paint p = new Paint();

            canvas.drawLine(0, (float) canvas.getHeight() / 2, canvas.getWidth(), (float) canvas.getHeight() / 2, p);
        }
    }
}
