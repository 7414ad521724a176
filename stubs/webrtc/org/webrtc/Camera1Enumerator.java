/*
 * Stand-in for org.webrtc.Camera1Enumerator (stubs/, see README): the legacy camera API's list of cameras.
 */
package org.webrtc;

public class Camera1Enumerator extends CameraEnumerator.Front {
    public Camera1Enumerator(boolean captureToTexture) {}
}
