package org.webrtc;

/**
 * Stand-in for WebRTC's AudioTrack (not part of the app): plays nothing.
 */
public class AudioTrack {
    public boolean setEnabled(boolean enabled) {
        return true;
    }

    public void dispose() {
    }
}
