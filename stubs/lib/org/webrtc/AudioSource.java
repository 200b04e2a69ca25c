package org.webrtc;

/**
 * Stand-in for WebRTC's AudioSource (not part of the app): records nothing.
 */
public class AudioSource {
    public void dispose() {
    }
}
