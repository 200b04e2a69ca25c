package callres;

import my.vipchat.app.R;

/**
 * Raw sound resource ids of the call alerts.
 */
public final class CallSounds {
    public static final int outgoingVoice = R.raw.outgoing_voice;
    public static final int outgoingVideo = R.raw.outgoing_video;
}
