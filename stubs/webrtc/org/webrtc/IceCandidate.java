/*
 * Stand-in for org.webrtc.IceCandidate (stubs/, see README): one ICE candidate; candidates travel inside the SDP here.
 */
package org.webrtc;

public class IceCandidate {}
