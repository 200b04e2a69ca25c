package org.webrtc.audio;

import android.content.Context;

/**
 * Stand-in for WebRTC's JavaAudioDeviceModule (not part of the app; the native library cannot load
 * here): opens no microphone or speaker, so its error callbacks are never called.
 */
public class JavaAudioDeviceModule {
    public enum AudioRecordStartErrorCode { START_EXCEPTION }

    public enum AudioTrackStartErrorCode { START_EXCEPTION }

    public interface AudioRecordErrorCallback {
        void onWebRtcAudioRecordInitError(String error);

        void onWebRtcAudioRecordStartError(AudioRecordStartErrorCode code, String error);

        void onWebRtcAudioRecordError(String error);
    }

    public interface AudioTrackErrorCallback {
        void onWebRtcAudioTrackInitError(String error);

        void onWebRtcAudioTrackStartError(AudioTrackStartErrorCode code, String error);

        void onWebRtcAudioTrackError(String error);
    }

    public static class Builder {
        public Builder setAudioRecordErrorCallback(AudioRecordErrorCallback callback) {
            return this;
        }

        public Builder setAudioTrackErrorCallback(AudioTrackErrorCallback callback) {
            return this;
        }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule();
        }
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    public void release() {
    }
}
