/*
 * Stand-in for org.webrtc.VideoSource (stubs/, see README): the camera's frames, handed on to a track.
 */
package org.webrtc;

public class VideoSource {
    private final CapturerObserver observer = new CapturerObserver() {};
    public CapturerObserver getCapturerObserver() { return observer; }
    public void dispose() {}
}
