/*
 * Stand-in for org.webrtc.PeerConnectionFactory (stubs/, see README): makes peer connections, sources and tracks; there is no native engine to load.
 */
package org.webrtc;

import android.content.Context;

/**
 * Hands out new connections, sources and tracks with no native engine; unlike WebRTC, initialize
 * does nothing and the builder ignores the codec factories given.
 */
public class PeerConnectionFactory {
    public static class InitializationOptions {
        public static Builder builder(Context context) { return new Builder(); }
        public static class Builder { public InitializationOptions createInitializationOptions() { return new InitializationOptions(); } }
    }
    public static class Builder {
        public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory factory) { return this; }
        public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory factory) { return this; }
        public PeerConnectionFactory createPeerConnectionFactory() { return new PeerConnectionFactory(); }
    }

    public static void initialize(InitializationOptions options) {}
    public static Builder builder() { return new Builder(); }
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer) { return new PeerConnection(observer); }
    public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(); }
    public AudioTrack createAudioTrack(String id, AudioSource source) { return new AudioTrack(id); }
    public VideoSource createVideoSource(boolean screencast) { return new VideoSource(); }
    public VideoTrack createVideoTrack(String id, VideoSource source) { return new VideoTrack(id); }
}
