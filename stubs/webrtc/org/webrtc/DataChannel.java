/*
 * Stand-in for org.webrtc.DataChannel (stubs/, see README): a data channel, which no call opens.
 */
package org.webrtc;

public class DataChannel {}
