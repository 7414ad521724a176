/*
 * Stand-in for org.webrtc.CameraEnumerator (stubs/, see README): lists the device's cameras: this host has one, facing front.
 */
package org.webrtc;

import android.content.Context;

public interface CameraEnumerator {
    String[] getDeviceNames();
    boolean isFrontFacing(String name);
    VideoCapturer createCapturer(String name, Object events);

    /** The one front camera, shared by both enumerators. */
    class Front implements CameraEnumerator {
        public String[] getDeviceNames() { return new String[] {"front"}; }
        public boolean isFrontFacing(String name) { return "front".equals(name); }
        public VideoCapturer createCapturer(String name, Object events) {
            return !"front".equals(name) ? null : new VideoCapturer() {
                public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {}
                public void startCapture(int width, int height, int framerate) {}
                public void stopCapture() {}
                public void dispose() {}
            };
        }
    }
}
