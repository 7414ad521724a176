/*
 * Stand-in for org.webrtc.AudioSource (stubs/, see README): the microphone; no sound is captured on this host.
 */
package org.webrtc;

public class AudioSource {
    public void dispose() {}
}
