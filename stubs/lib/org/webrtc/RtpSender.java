package org.webrtc;

/**
 * Stand-in for WebRTC's RtpSender (not part of the app): only its type is used here.
 */
public class RtpSender {
}
