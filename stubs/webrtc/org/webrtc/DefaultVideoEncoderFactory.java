/*
 * Stand-in for org.webrtc.DefaultVideoEncoderFactory (stubs/, see README): the video encoders.
 */
package org.webrtc;

public class DefaultVideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context context, boolean intelVp8, boolean h264HighProfile) {}
}
