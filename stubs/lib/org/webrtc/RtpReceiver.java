package org.webrtc;

/**
 * Stand-in for WebRTC's RtpReceiver (not part of the app): only its type is used here.
 */
public class RtpReceiver {
}
