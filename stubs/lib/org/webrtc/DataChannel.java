package org.webrtc;

/**
 * Stand-in for WebRTC's DataChannel (not part of the app): only its type is used here.
 */
public class DataChannel {
}
