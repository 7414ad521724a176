/*
 * Stand-in for org.webrtc.SurfaceTextureHelper (stubs/, see README): the texture a camera draws into.
 */
package org.webrtc;

public class SurfaceTextureHelper {
    public static SurfaceTextureHelper create(String threadName, EglBase.Context shared) { return new SurfaceTextureHelper(); }
    public void dispose() {}
}
