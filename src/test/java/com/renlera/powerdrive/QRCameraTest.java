/*
 * Drives QRCamera's static start, stop and focusAt against Robolectric's camera service and
 * loopers. It reads QRCamera's private static fields by reflection to see what was opened. Cameras
 * are listed through the CameraManager shadow and permission is granted through the application
 * shadow. idle and advance then run the posted work, so callbacks land before the asserts. Frames
 * are fed by calling the real reader's listener with mock images. Because all of that state is
 * static, setUp clears it and tearDown stops the camera.
 */
package com.renlera.powerdrive;

import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK;
import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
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
import android.os.Looper;
import android.os.SystemClock;
import android.util.Size;
import android.view.Surface;
import android.view.View;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.InOrder;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

// QRCamera as the app's native side calls it; NativeSide (stubs/) takes onFrame and onError.
@RunWith(RobolectricTestRunner.class)
public class QRCameraTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final View view = new View(activity);

    @Before
    public void setUp() {
        // Attached so view.getDisplay() returns a display whose rotation the tests can set.
        activity.setContentView(view);
        // frames and errors are static and would otherwise carry results from the previous test.
        NativeSide.frames.clear();
        NativeSide.errors.clear();
        // QRCamera's state outlives a test: the last frame handed on was long ago.
        ReflectionHelpers.setStaticField(QRCamera.class, "lastFrame", SystemClock.uptimeMillis() - 1000);
    }

    @After
    public void tearDown() {
        // Closes whatever a test left open, so the next test starts from a closed camera.
        QRCamera.stop();
    }

    /** Lists a camera facing that way, with a 4000x3000 active array. */
    static CameraCharacteristics camera(String id, int facing) {
        CameraCharacteristics ch = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(ch).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(ch).set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        // Registers the camera with the application's CameraManager shadow, where QRCamera looks
        // it up by id.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera(id, ch);
        return ch;
    }

    static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    private void start(int maxW, int maxH) {
        // Granting first means start opens the camera directly instead of asking and polling.
        grant();
        QRCamera.start(view, maxW, maxH);
        idle();
    }

    /** Runs what is due on the main thread and the camera thread, callbacks of callbacks too. */
    static void idle() {
        // Three passes over every looper let a callback on one looper post to another and still
        // run. A fourth level would stay pending.
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        }
    }

    private static void advance(int ms) {
        // Moves the main looper's clock, which the frame spacing and the permission polling read.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static <T> T field(String name) {
        return ReflectionHelpers.getStaticField(QRCamera.class, name);
    }

    /** Hands QRCamera's reader an image with this Y plane; returns the image. */
    static Image frame(int w, int h, int rowStride, byte[] y) {
        // A single Y plane is enough, as QRCamera reads only the first plane's buffer and row
        // stride.
        Image.Plane plane = mock(Image.Plane.class);
        when(plane.getBuffer()).thenReturn(ByteBuffer.wrap(y));
        when(plane.getRowStride()).thenReturn(rowStride);
        Image image = mock(Image.class);
        when(image.getPlanes()).thenReturn(new Image.Plane[] {plane});
        when(image.getWidth()).thenReturn(w);
        when(image.getHeight()).thenReturn(h);
        deliver(image);
        return image;
    }

    private static void deliver(Image image) {
        ImageReader source = mock(ImageReader.class);
        when(source.acquireLatestImage()).thenReturn(image);
        // Takes the listener QRCamera installed on its real reader and calls it with a mock
        // source. acquireLatestImage on that source returns the prepared image.
        ImageReader.OnImageAvailableListener listener = ReflectionHelpers.getField(field("reader"), "mListener");
        listener.onImageAvailable(source);
    }

    private static StreamConfigurationMap sizes(Size... sizes) {
        StreamConfigurationMap map = mock(StreamConfigurationMap.class);
        // Only YUV_420_888 sizes are stubbed, the format QRCamera's reader uses.
        when(map.getOutputSizes(ImageFormat.YUV_420_888)).thenReturn(sizes);
        return map;
    }

    @Test
    public void startOpensTheFirstBackCameraInContinuousFocus() {
        camera("0", LENS_FACING_FRONT);
        // Camera "0" faces front and comes first in the list, so picking "1" shows the choice goes
        // by facing, not order.
        camera("1", LENS_FACING_BACK);
        start(1280, 720);
        assertEquals("1", QRCameraTest.<CameraDevice>field("device").getId());
        ImageReader reader = field("reader");
        assertEquals(ImageFormat.YUV_420_888, reader.getImageFormat());
        assertEquals(new Size(1280, 720), new Size(reader.getWidth(), reader.getHeight()));
        assertNotNull(field("session"));
        CaptureRequest.Builder repeating = field("repeating");
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE, (int) repeating.get(CaptureRequest.CONTROL_AF_MODE));
        assertEquals(List.of(), NativeSide.errors);
    }

    @Test
    public void capturesAtTheLargestSizeWithinTheBounds() {
        // The sizes are unordered, so the pick must compare them all rather than take the first
        // that fits.
        shadowOf(camera("0", LENS_FACING_BACK)).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes(
                new Size(1920, 1080), new Size(960, 960), new Size(640, 480), new Size(1280, 720)));
        // Within 1280x720, 1920x1080 is too wide and 960x960 too tall, leaving 640x480 and
        // 1280x720, of which 1280 is widest.
        start(1280, 720);
        assertEquals(1280, QRCameraTest.<ImageReader>field("reader").getWidth());
        QRCamera.stop();
        // Within 1000x1000, 960x960 fits but 1280x720 is too wide, so 960 is chosen.
        start(1000, 1000);
        assertEquals(960, QRCameraTest.<ImageReader>field("reader").getWidth());
    }

    @Test
    public void framesReachNativeCodeUprightAndSpaced() {
        shadowOf(camera("0", LENS_FACING_BACK)).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        // With sensor orientation 90 and display rotation 270, the frame's rotation is 180.
        shadowOf(view.getDisplay()).setRotation(Surface.ROTATION_270);
        start(1280, 720);
        // A 4x2 frame with row stride 6 has two padding bytes after row one and none after row
        // two: 6 + 4 = 10 bytes.
        byte[] y = {1, 2, 3, 4, 0, 0, 5, 6, 7, 8};
        Image first = frame(4, 2, 6, y);
        NativeSide.Frame got = NativeSide.frames.get(0);
        // The bytes arrive as given, padding included, so native code must step rows by rowStride.
        assertArrayEquals(y, got.data);
        assertArrayEquals(new int[] {4, 2, 6, 180}, new int[] {got.width, got.height, got.rowStride, got.rotation});
        // At 1280x720 frames are spaced 80 ms: at 79 ms the second frame is dropped, at 80 ms the
        // third passes.
        advance(79);
        Image skipped = frame(4, 2, 6, y);
        assertEquals(1, NativeSide.frames.size());
        advance(1);
        frame(4, 2, 6, y);
        assertEquals(2, NativeSide.frames.size());
        // Both the frame handed on and the dropped one are closed.
        verify(first).close();
        verify(skipped).close();
        Image broken = mock(Image.class);
        when(broken.getPlanes()).thenThrow(new IllegalStateException("image is already closed"));
        // Waiting 80 ms keeps the broken image from being dropped by spacing, so its getPlanes
        // failure is really reached.
        advance(80);
        deliver(broken);
        // A failing image is still closed and neither becomes a frame nor reaches errors.
        verify(broken).close();
        assertEquals(2, NativeSide.frames.size());
        assertEquals(List.of(), NativeSide.errors);
    }

    @Test
    public void framesAbove3MegapixelsWait200MsAndRotationDefaultsTo90() {
        // 2560 x 1440 = 3,686,400 pixels, over 3 megapixels, so frames are spaced 200 ms rather
        // than 80.
        shadowOf(camera("0", LENS_FACING_BACK)).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                sizes(new Size(2560, 1440)));
        start(4000, 3000);
        byte[] y = {1, 2, 3, 4};
        frame(2, 2, 2, y);
        // No SENSOR_ORIENTATION is set on this camera, and the rotation comes out as 90.
        assertEquals(90, NativeSide.frames.get(0).rotation);
        advance(199);
        frame(2, 2, 2, y);
        assertEquals(1, NativeSide.frames.size());
        advance(1);
        frame(2, 2, 2, y);
        assertEquals(2, NativeSide.frames.size());
    }

    @Test
    public void focusAtSetsOneRegionAroundTheTapThenIdlesTheTrigger() throws Exception {
        camera("0", LENS_FACING_BACK);
        start(1280, 720);
        CameraCaptureSession session = mock(CameraCaptureSession.class);
        // The mock replaces the real session after start, so the focus requests land where their
        // order and contents can be checked.
        ReflectionHelpers.setStaticField(QRCamera.class, "session", session);
        // A tap at (1, 1) is the frame's far corner, the case where the focus square must be kept
        // inside the active array.
        QRCamera.focusAt(1f, 1f);
        idle();
        ArgumentCaptor<CaptureRequest> sent = ArgumentCaptor.forClass(CaptureRequest.class);
        InOrder order = inOrder(session);
        // First a one-off cancel, then a one-off start, then a repeating request that returns the
        // trigger to idle, in that order.
        order.verify(session, times(2)).capture(sent.capture(), isNull(), any(Handler.class));
        order.verify(session).setRepeatingRequest(sent.capture(), isNull(), any(Handler.class));
        List<CaptureRequest> requests = sent.getAllValues();
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_CANCEL, (int) requests.get(0).get(CaptureRequest.CONTROL_AF_TRIGGER));
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_START, (int) requests.get(1).get(CaptureRequest.CONTROL_AF_TRIGGER));
        CaptureRequest repeating = requests.get(2);
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_IDLE, (int) repeating.get(CaptureRequest.CONTROL_AF_TRIGGER));
        assertEquals(CaptureRequest.CONTROL_AF_MODE_AUTO, (int) repeating.get(CaptureRequest.CONTROL_AF_MODE));
        // The active array is 4000x3000 and the 600x600 square ends at its edges: 3400 + 600 =
        // 4000 and 2400 + 600 = 3000.
        MeteringRectangle[] region = {
            new MeteringRectangle(3400, 2400, 600, 600, MeteringRectangle.METERING_WEIGHT_MAX - 1)};
        assertArrayEquals(region, repeating.get(CaptureRequest.CONTROL_AF_REGIONS));
        // The same square is also used as the exposure region.
        assertArrayEquals(region, repeating.get(CaptureRequest.CONTROL_AE_REGIONS));
    }

    @Test
    public void focusAtBeforeAnyCameraOpenedDoesNothing() {
        // As before the first open: no camera thread yet.
        ReflectionHelpers.setStaticField(QRCamera.class, "thread", null);
        ReflectionHelpers.setStaticField(QRCamera.class, "handler", null);
        QRCamera.focusAt(0.5f, 0.5f);
        idle();
        assertEquals(List.of(), NativeSide.errors);
    }

    @Test
    public void stopClosesSessionDeviceAndReader() {
        camera("0", LENS_FACING_BACK);
        start(1280, 720);
        // Robolectric's session shows no sign of being closed; a mock in its place does.
        CameraCaptureSession session = mock(CameraCaptureSession.class);
        // The mock lets stop be seen closing the session.
        ReflectionHelpers.setStaticField(QRCamera.class, "session", session);
        CameraDevice device = field("device");
        ImageReader reader = field("reader");
        // stop clears all three fields. The device and reader show they were closed because using
        // them afterwards throws IllegalStateException.
        QRCamera.stop();
        assertNull(field("session"));
        assertNull(field("device"));
        assertNull(field("reader"));
        verify(session).close();
        assertThrows(IllegalStateException.class, () -> device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW));
        assertThrows(IllegalStateException.class, reader::acquireLatestImage);
    }

    @Test
    public void aStopBeforeTheOpenRunsKeepsTheCameraShutUntilTheNextStart() {
        camera("0", LENS_FACING_BACK);
        grant();
        QRCamera.start(view, 1280, 720);
        // stop runs before the posted open, and after idling no device exists, so the late open
        // was dropped.
        QRCamera.stop();
        idle();
        assertNull(field("device"));
        // A later start must still open normally.
        start(1280, 720);
        assertNotNull(field("device"));
    }

    @Test
    public void noRearCameraIsReported() {
        camera("0", LENS_FACING_FRONT);
        start(1280, 720);
        // With only a front camera, start reports this message through onError.
        assertEquals(List.of("This device has no rear camera. Paste the link instead."), NativeSide.errors);
    }

    @Test
    public void withoutPermissionItAsksThenGivesUpAfterAbout31Seconds() {
        camera("0", LENS_FACING_BACK);
        // Without permission, start asks for CAMERA and then keeps checking on the main looper.
        QRCamera.start(view, 1280, 720);
        idle();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // No message by 30.5 s, but one by 31 s, and no device is opened.
        advance(30_500);
        assertEquals(List.of(), NativeSide.errors);
        advance(500);
        assertEquals(List.of("PowerDrive needs the camera to scan the code. Allow it in Settings, or paste the link instead."),
                NativeSide.errors);
        assertNull(field("device"));
    }

    @Test
    public void aGrantWhilePollingOpensTheCamera() {
        camera("0", LENS_FACING_BACK);
        QRCamera.start(view, 1280, 720);
        advance(2000);
        grant();
        advance(500);
        idle();
        assertNotNull(field("device"));
        assertEquals(List.of(), NativeSide.errors);
    }

    @Test
    public void aStopAndStartWhilePollingOpenTheCameraOnce() throws Exception {
        // A camera that never calls back, so both polls would see no device yet.
        CameraManager cameras = mock(CameraManager.class);
        when(cameras.getCameraIdList()).thenReturn(new String[] {"0"});
        when(cameras.getCameraCharacteristics("0")).thenReturn(camera("0", LENS_FACING_BACK));
        // This view's context returns the mock for CAMERA_SERVICE, so QRCamera reaches the mock
        // through the view.
        View polling = new View(new ContextWrapper(activity) {
            @Override public Object getSystemService(String name) {
                return Context.CAMERA_SERVICE.equals(name) ? cameras : super.getSystemService(name);
            }
        });
        activity.setContentView(polling);
        QRCamera.start(polling, 1280, 720);
        advance(1000);
        // Stop then start while the first poll is still running, so two polls could overlap.
        QRCamera.stop();
        QRCamera.start(polling, 1280, 720);
        advance(200);
        grant();
        advance(500);
        // verify defaults to one call, so openCamera must run once, not once per poll.
        verify(cameras).openCamera(any(), any(CameraDevice.StateCallback.class), any(Handler.class));
    }

    @Test
    public void aStopWhilePollingEndsItWithNoMessage() {
        camera("0", LENS_FACING_BACK);
        QRCamera.start(view, 1280, 720);
        advance(2000);
        QRCamera.stop();
        // 40 s is past the 31 s limit, and a stopped poll must neither report nor open the camera.
        advance(40_000);
        assertEquals(List.of(), NativeSide.errors);
        assertNull(field("device"));
    }
}
