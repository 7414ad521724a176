/*
 * Stand-in for org.webrtc.RtpReceiver (stubs/, see README): the receiving side of a remote track.
 */
package org.webrtc;

public class RtpReceiver {
    private final MediaStreamTrack track;
    RtpReceiver(MediaStreamTrack track) { this.track = track; }
    public MediaStreamTrack track() { return track; }
}
