// Stand-in for the app's native side, which on a phone implements QRCamera's native onFrame and
// onError. Robolectric (robolectric.properties) routes those two calls here as a shadow of
// QRCamera; each frame and error message is kept for the caller to read.
package com.renlera.powerdrive;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(QRCamera.class)
public class NativeSide {
    public static final class Frame {
        public final byte[] data;
        public final int width, height, rowStride, rotation;

        Frame(byte[] data, int width, int height, int rowStride, int rotation) {
            this.data = data;
            this.width = width;
            this.height = height;
            this.rowStride = rowStride;
            this.rotation = rotation;
        }
    }

    public static final List<Frame> frames = new CopyOnWriteArrayList<>();
    public static final List<String> errors = new CopyOnWriteArrayList<>();

    // QRCamera reuses its array for the next frame, so the bytes are copied as native code would.
    @Implementation
    protected static void onFrame(byte[] data, int w, int h, int rowStride, int rotation) {
        frames.add(new Frame(data.clone(), w, h, rowStride, rotation));
    }

    @Implementation
    protected static void onError(String reason) {
        errors.add(reason);
    }
}
