/*
 * Stand-in for org.webrtc.MediaStream (stubs/, see README): a remote stream handed to the observer.
 */
package org.webrtc;

public class MediaStream {}
