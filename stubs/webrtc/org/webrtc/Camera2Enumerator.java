/*
 * Stand-in for org.webrtc.Camera2Enumerator (stubs/, see README): the camera2 API's list of cameras.
 */
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator extends CameraEnumerator.Front {
    public Camera2Enumerator(Context context) {}
    public static boolean isSupported(Context context) { return true; }
}
