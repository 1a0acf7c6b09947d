package com.renlera.powerdrive;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.View;

import java.nio.ByteBuffer;
import java.util.Arrays;

// The scanner camera. The Y plane of each rear-camera frame is handed to native code through
// onFrame; errors are reported through onError.
public final class QRCamera {
    private static CameraDevice device;
    private static CameraCaptureSession session;
    private static ImageReader reader;
    private static HandlerThread thread;
    private static Handler handler;
    // Upper bounds for the capture size.
    private static int width = 1280, height = 720;
    // The view the camera serves; its display rotation is used to turn frames upright.
    private static View shown;
    private static Rect activeArray;
    private static long lastFrame;
    private static CaptureRequest.Builder repeating;

    private static final int REQUEST = 20819;

    // Implemented natively; onFrame is called on the camera thread.
    static native void onFrame(byte[] data, int w, int h, int rowStride, int rotation);
    static native void onError(String reason);

    // Starts asynchronously, capturing at most maxW x maxH. If the camera permission has not been
    // granted yet, it is requested and polled for; the camera opens once it is granted.
    public static void start(View view, int maxW, int maxH) {
        // Set before posting, so a stop() that comes first makes the pending open do nothing.
        wanted = true;
        width = maxW;
        height = maxH;
        shown = view;
        final Context ctx = view.getContext();
        view.post(new Runnable() { public void run() {
            if (granted(ctx)) {
                open(ctx);
            } else {
                // Only an Activity can show the request; for any other context the code just
                // polls.
                if (ctx instanceof Activity) {
                    ((Activity) ctx).requestPermissions(
                            new String[] { Manifest.permission.CAMERA }, REQUEST);
                }
                // Poll rather than depend on onRequestPermissionsResult.
                waitForPermission(view, ctx, 0);
            }
        }});
    }

    private static boolean granted(Context ctx) {
        return ctx.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checks run for tries 0 to 61; the 62nd, about 31 s after start, reports the error.
     */
    private static void waitForPermission(final View view, final Context ctx, final int tries) {
        // ~30s of polling (every 500ms), then stop and tell the user why the camera did not open.
        view.postDelayed(new Runnable() { public void run() {
            // stop() clears wanted, which ends the polling.
            if (!wanted) return;
            if (granted(ctx)) {
                open(ctx);
            } else if (tries > 60) {
                QRCamera.onError("PowerDrive needs the camera to scan the code. Allow it in Settings, or paste the link instead.");
            } else {
                waitForPermission(view, ctx, tries + 1);
            }
        }}, 500);
    }

    /**
     * Read on the UI thread and the camera thread without the lock.
     */
    private static volatile boolean wanted;

    /**
     * Synchronized with the device and reader checks, so calls from start and from polling open
     * the camera only once.
     */
    private static synchronized void open(final Context ctx) {
        // Open only while the camera is still wanted and not already open or opening: the reader
        // is set here, before the device arrives in onOpened, and cleared by stop().
        if (!wanted || device != null || reader != null) return;
        try {
            // Created once and kept across stop(), so later opens reuse the same camera thread.
            if (thread == null) {
                thread = new HandlerThread("qrcamera");
                thread.start();
                handler = new Handler(thread.getLooper());
            }
            CameraManager mgr = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
            String id = null;
            // Used when the rear camera does not report its orientation.
            int sensor = 90;
            // The first back-facing camera listed is used.
            for (String candidate : mgr.getCameraIdList()) {
                CameraCharacteristics ch = mgr.getCameraCharacteristics(candidate);
                Integer face = ch.get(CameraCharacteristics.LENS_FACING);
                if (face != null && face == CameraCharacteristics.LENS_FACING_BACK) {
                    id = candidate;
                    activeArray = ch.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                    Integer o = ch.get(CameraCharacteristics.SENSOR_ORIENTATION);
                    if (o != null) sensor = o;
                    break;
                }
            }
            if (id == null) {
                onError("This device has no rear camera. Paste the link instead.");
                return;
            }
            CameraCharacteristics ch = mgr.getCameraCharacteristics(id);
            Size picked = largestWithin(ch, width, height);
            // Minimum gap between frames handed on: longer for frames above about 3 MP.
            final long interval = (long) picked.getWidth() * picked.getHeight() > 3_000_000 ? 200 : 80;
            // Two buffers let acquireLatestImage drop an older frame while the newest is taken.
            reader = ImageReader.newInstance(picked.getWidth(), picked.getHeight(),
                    ImageFormat.YUV_420_888, 2);
            final int rot = sensor;
            reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                public void onImageAvailable(ImageReader r) {
                    Image img = null;
                    try {
                        img = r.acquireLatestImage();
                        if (img == null) return;
                        long now = System.currentTimeMillis();
                        // Skipped frames are still closed in finally.
                        if (now - lastFrame < interval) return;
                        lastFrame = now;
                        // Only luminance is passed. rowStride can exceed the width, so the buffer
                        // holds stride-padded rows.
                        Image.Plane y = img.getPlanes()[0];
                        ByteBuffer buf = y.getBuffer();
                        int rem = buf.remaining();
                        // The array is reused and reallocated only when the plane size changes, so
                        // each frame overwrites the previous one passed to onFrame.
                        if (QRCamera.buf == null || QRCamera.buf.length != rem) {
                            QRCamera.buf = new byte[rem];
                        }
                        buf.get(QRCamera.buf);
                        onFrame(QRCamera.buf, img.getWidth(), img.getHeight(), y.getRowStride(), upright(rot));
                    } catch (Exception e) {
                        // A bad frame is dropped; the next one is tried.
                    } finally {
                        // Always closed; otherwise both reader slots fill and no further frames
                        // arrive.
                        if (img != null) img.close();
                    }
                }
            }, handler);
            mgr.openCamera(id, new CameraDevice.StateCallback() {
                public void onOpened(CameraDevice d) {
                    // Takes the same lock as stop(), so a stop that lands during opening closes
                    // this device here.
                    synchronized (QRCamera.class) {
                        // The camera was stopped while it was opening: don't start.
                        if (!wanted) { d.close(); return; }
                        device = d;
                    }
                    startSession();
                }
                public void onDisconnected(CameraDevice d) { d.close(); synchronized (QRCamera.class) { device = null; } }
                public void onError(CameraDevice d, int err) {
                    d.close(); synchronized (QRCamera.class) { device = null; }
                    QRCamera.onError("The camera could not be opened (error " + err + ").");
                }
            }, handler);
        } catch (SecurityException e) {
            onError("PowerDrive is not allowed to use the camera.");
        } catch (Exception e) {
            onError("The camera could not be opened: " + e.getMessage());
        }
    }

    // The largest YUV_420_888 output size within the given bounds; 1280x720 if the stream
    // configuration map is unavailable or no size fits.
    private static Size largestWithin(CameraCharacteristics ch, int wantWidth, int wantHeight) {
        StreamConfigurationMap map = ch.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size fallback = new Size(1280, 720);
        if (map == null) return fallback;
        Size best = fallback;
        long bestArea = 0;
        for (Size s : map.getOutputSizes(ImageFormat.YUV_420_888)) {
            long area = (long) s.getWidth() * s.getHeight();
            // Both sides must fit. With bounds 1280x720, 1920x1080 and 960x960 are rejected and
            // 1280x720 beats 640x480.
            if (s.getWidth() <= wantWidth && s.getHeight() <= wantHeight && area > bestArea) {
                best = s;
                bestArea = area;
            }
        }
        return best;
    }

    private static byte[] buf;

    private static int upright(int sensorOrientation) {
        int rotDeg = 0;
        View v = shown;
        if (v != null && v.getDisplay() != null) {
            rotDeg = v.getDisplay().getRotation() * 90; // Surface.ROTATION_* enum is 0,1,2,3
        }
        // Java % can be negative; the second step maps the result into 0..359. Sensor 90 with
        // ROTATION_270 gives -180, which becomes 180.
        return ((sensorOrientation - rotDeg) % 360 + 360) % 360;
    }

    private static synchronized void startSession() {
        if (device == null || reader == null) return;
        try {
            final CaptureRequest.Builder b = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            b.addTarget(reader.getSurface());
            b.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            device.createCaptureSession(Arrays.asList(reader.getSurface()),
                new CameraCaptureSession.StateCallback() {
                    public void onConfigured(CameraCaptureSession s) {
                        synchronized (QRCamera.class) {
                            // The device was closed while the session was configuring.
                            if (device == null) { s.close(); return; }
                            session = s;
                            // Kept so focusAt can change and resubmit the same request.
                            repeating = b;
                        }
                        try {
                            s.setRepeatingRequest(b.build(), null, handler);
                        } catch (Exception e) {
                            onError("The camera would not start: " + e.getMessage());
                        }
                    }
                    public void onConfigureFailed(CameraCaptureSession s) {
                        onError("The camera would not start.");
                    }
                }, handler);
        } catch (Exception e) {
            onError("The camera would not start: " + e.getMessage());
        }
    }

    // Tap-to-focus: tap coordinates arrive as fractions (0..1), are mapped into the sensor
    // active array, a region is set around the tap, and a one-shot AF scan is triggered.
    // No-op while no camera session is running.
    public static void focusAt(final float fx, final float fy) {
        // Null until the first open; taps before that are dropped.
        if (handler == null) return;
        handler.post(new Runnable() { public void run() {
            synchronized (QRCamera.class) {
                if (session == null || repeating == null || activeArray == null) return;
                try {
                    int w = activeArray.width(), h = activeArray.height();
                    // Integer division: a 4000x3000 active array gives half = 300, a 600-pixel
                    // square.
                    int half = Math.min(w, h) / 10;
                    int cx = activeArray.left + (int) (fx * w);
                    int cy = activeArray.top + (int) (fy * h);
                    // Keeps the square inside the active array. A tap at the far right edge of a
                    // 4000-wide array starting at 0 puts the left edge at 3400.
                    cx = Math.max(activeArray.left, Math.min(cx - half, activeArray.right - 2 * half));
                    cy = Math.max(activeArray.top, Math.min(cy - half, activeArray.bottom - 2 * half));
                    MeteringRectangle region = new MeteringRectangle(
                            cx, cy, 2 * half, 2 * half, MeteringRectangle.METERING_WEIGHT_MAX - 1);
                    // AUTO is needed for the trigger to run a single scan; it stays in place,
                    // replacing continuous focus.
                    repeating.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                    repeating.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[] { region });
                    repeating.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[] { region });
                    // Cancel any running scan, start a new one, then return the trigger to idle.
                    repeating.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
                    session.capture(repeating.build(), null, handler);
                    repeating.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
                    session.capture(repeating.build(), null, handler);
                    repeating.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                    // The repeating request keeps the new regions and AUTO mode with an idle
                    // trigger.
                    session.setRepeatingRequest(repeating.build(), null, handler);
                } catch (Exception e) {
                    // Focus is best-effort; a refused request must not disturb capture.
                }
            }
        }});
    }

    /**
     * Closes the session before the device and the device before the reader whose surface it
     * targets.
     */
    public static synchronized void stop() {
        wanted = false;
        // A focusAt() still pending on the camera thread takes the same lock and finds nothing to use.
        repeating = null;
        if (session != null) { session.close(); session = null; }
        if (device != null) { device.close(); device = null; }
        if (reader != null) { reader.close(); reader = null; }
        // The camera thread and its handler are kept for the next open().
    }
}
