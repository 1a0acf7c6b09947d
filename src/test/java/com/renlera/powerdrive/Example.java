/*
 * Runs each job once and prints what came back. Opener serves a file, then the run reads it as the
 * chosen viewer would. KeyWrap wraps and unwraps a key. QRCamera opens, takes one padded frame and
 * a tap to focus, then stops. System properties name, text and key replace the defaults, so one
 * run can try other input. The setup borrows FilesTest and QRCameraTest helpers. The camera steps
 * must keep their order: list the camera, grant, start, idle, feed a frame, focus, idle, stop.
 */
package com.renlera.powerdrive;

import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.camera2.CameraCharacteristics;
import android.net.Uri;
import android.view.View;

import java.io.FileNotFoundException;
import java.security.Security;
import java.util.HexFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The example: plays the app's native side once through each job on Robolectric and prints what
// came back. Started by the README's second command; it asserts nothing.
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        String name = System.getProperty("name", "Report.pdf");
        String text = System.getProperty("text", "Hello from PowerDrive");
        // The key property must be an even number of hex digits, or parseHex throws
        // IllegalArgumentException before anything runs.
        byte[] key = HexFormat.of().parseHex(System.getProperty("key",
                "000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f"));
        // setup() drives the activity to resumed, so it can start the chooser and request
        // permissions.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(activity);
        activity.setContentView(view);

        FilesTest.put(name, text);
        // Opener.open returns an empty string when it started a chooser, or a message for the user
        // otherwise.
        System.out.println("Opener.open: \"" + Opener.open(view, name) + "\"");
        // As the viewer app the user picked.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the ACTION_VIEW intent in EXTRA_INTENT, and that inner intent's data
        // is the content Uri built from the name.
        Uri uri = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getData();
        ContentResolver resolver = activity.getContentResolver();
        System.out.println("uri: " + uri + "\ntype: " + resolver.getType(uri));
        // With no projection the row is read by position: display name at 0, size at 1. A name
        // Files refuses gives a null cursor instead.
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            if (c == null) {
                System.out.println("query: no row");
            } else {
                c.moveToFirst();
                System.out.println("query: name " + c.getString(0) + ", size " + c.getLong(1));
            }
        }
        // A refused name makes openFileDescriptor throw FileNotFoundException, which is printed
        // rather than ending the run.
        try {
            System.out.println("text: " + FilesTest.read(resolver, uri));
        } catch (FileNotFoundException e) {
            System.out.println("open refused: " + e.getMessage());
        }

        // The provider must be registered before KeyWrap asks for "AndroidKeyStore". The wrapped
        // form is IV, ciphertext and tag, so a 32-byte key gives 12 + 32 + 16 = 60 bytes.
        Security.addProvider(new AndroidKeyStore());
        byte[] wrapped = KeyWrap.wrap(key);
        System.out.println("wrapped: " + wrapped.length + " bytes; unwrapped: "
                + HexFormat.of().formatHex(KeyWrap.unwrap(wrapped)));

        CameraCharacteristics back = QRCameraTest.camera("0", LENS_FACING_BACK);
        shadowOf(back).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        // Granting first lets start open the camera at once instead of asking for permission and
        // polling.
        QRCameraTest.grant();
        QRCamera.start(view, 1280, 720);
        // Runs the open and session callbacks, so QRCamera's reader exists when the frame is
        // handed in.
        QRCameraTest.idle();
        // One 1280x720 frame whose Y rows are padded to 1536 bytes.
        QRCameraTest.frame(1280, 720, 1536, new byte[1536 * 719 + 1280]);
        // The focus captures are queued on the camera thread, and the following idle runs them.
        QRCamera.focusAt(0.5f, 0.5f);
        QRCameraTest.idle();
        QRCamera.stop();
        // Only frames QRCamera handed on reach NativeSide, and errors stays empty when the camera
        // opened.
        for (NativeSide.Frame f : NativeSide.frames) {
            System.out.println("frame: " + f.width + "x" + f.height + ", row stride " + f.rowStride
                    + ", rotation " + f.rotation);
        }
        System.out.println("camera errors: " + NativeSide.errors);
    }
}
