package org.webrtc;

/**
 * Stand-in for WebRTC's MediaStream (not part of the app): only its type is used here.
 */
public class MediaStream {
}
