package org.webrtc;

/**
 * Stand-in for WebRTC's SdpObserver (not part of the app): told how creating or setting a
 * description went.
 */
public interface SdpObserver {
    void onCreateSuccess(SessionDescription description);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
