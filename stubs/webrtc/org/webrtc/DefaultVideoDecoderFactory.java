/*
 * Stand-in for org.webrtc.DefaultVideoDecoderFactory (stubs/, see README): the video decoders.
 */
package org.webrtc;

public class DefaultVideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context context) {}
}
