/*
 * Stand-in for org.webrtc.CapturerObserver (stubs/, see README): receives frames from a capturer.
 */
package org.webrtc;

public interface CapturerObserver {}
