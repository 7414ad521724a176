/*
 * Stand-in for org.webrtc.VideoTrack (stubs/, see README): a camera or remote video track that feeds its sinks.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoTrack extends MediaStreamTrack {
    final List<VideoSink> sinks = new ArrayList<>();
    VideoTrack(String id) { super("video", id); }
    public void addSink(VideoSink sink) { sinks.add(sink); }
    public void removeSink(VideoSink sink) { sinks.remove(sink); }
}
