/*
 * Stand-in for org.webrtc.MediaStreamTrack (stubs/, see README): a track that can be switched on and off and disposed.
 */
package org.webrtc;

public class MediaStreamTrack {
    private boolean enabled = true;
    final String kind, id;
    MediaStreamTrack(String kind, String id) { this.kind = kind; this.id = id; }
    public boolean enabled() { return enabled; }
    public boolean setEnabled(boolean value) { enabled = value; return true; }
    public void dispose() { enabled = false; }
}
