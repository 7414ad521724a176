/*
 * Stand-in for org.webrtc.VideoSink (stubs/, see README): anything that shows video frames.
 */
package org.webrtc;

public interface VideoSink {}
