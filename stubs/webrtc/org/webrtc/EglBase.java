/*
 * Stand-in for org.webrtc.EglBase (stubs/, see README): the GL context shared by codecs and renderers; this host has none.
 */
package org.webrtc;

public class EglBase {
    public interface Context {}
    private final Context context = new Context() {};
    public static EglBase create() { return new EglBase(); }
    public Context getEglBaseContext() { return context; }
}
