/*
 * Stand-in for org.webrtc.SurfaceViewRenderer (stubs/, see README): a view that shows a video track; it draws nothing on this host.
 */
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    public SurfaceViewRenderer(Context context) { super(context); }
    public void init(EglBase.Context shared, RendererCommon.RendererEvents events) {}
    public void setScalingType(RendererCommon.ScalingType type) {}
    public void setMirror(boolean mirror) { setScaleX(mirror ? -1 : 1); }
    public void release() {}
}
