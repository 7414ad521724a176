/*
 * Stand-in for org.webrtc.AudioTrack (stubs/, see README): a microphone track.
 */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) { super("audio", id); }
}
