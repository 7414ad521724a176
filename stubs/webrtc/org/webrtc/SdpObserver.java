/*
 * Stand-in for org.webrtc.SdpObserver (stubs/, see README): receives the results of creating and setting session descriptions.
 */
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription description);
    void onSetSuccess();
    void onCreateFailure(String error);
    void onSetFailure(String error);
}
