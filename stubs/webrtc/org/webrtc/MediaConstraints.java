/*
 * Stand-in for org.webrtc.MediaConstraints (stubs/, see README): constraints for sources and descriptions; none are set.
 */
package org.webrtc;

public class MediaConstraints {}
