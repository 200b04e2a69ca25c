/*
 * Every create and set callback runs synchronously on the caller's thread before the call returns,
 * unlike the library, which reports from its own signaling thread; the constraints and
 * configuration passed in are ignored.
 */
package org.webrtc;

import java.util.List;
import java.util.UUID;

/**
 * Stand-in for WebRTC's PeerConnection (not part of the app; the native library cannot load
 * here). It keeps the offer / answer signalling states and the descriptions, and tells its observer
 * of each state change. It gathers no candidates and carries no audio: once an exchange of offer
 * and answer reaches STABLE, ICE is reported CONNECTED.
 */
public class PeerConnection {
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    public enum IceConnectionState { NEW, CONNECTED }

    public enum IceGatheringState { NEW }

    public enum SdpSemantics { UNIFIED_PLAN }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public interface Observer {
        void onSignalingChange(SignalingState state);

        void onIceCandidate(IceCandidate candidate);

        void onIceConnectionChange(IceConnectionState state);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState state);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel channel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] streams);
    }

    public static class IceServer {
        public final List<String> urls;
        public String username = "";
        public String password = "";

        IceServer(List<String> urls) {
            this.urls = urls;
        }

        public static Builder builder(List<String> urls) {
            return new Builder(new IceServer(urls));
        }

        public static class Builder {
            private final IceServer server;

            Builder(IceServer server) {
                this.server = server;
            }

            public Builder setUsername(String username) {
                server.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                server.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return server;
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private final Observer observer;
    private final String sessionId = UUID.randomUUID().toString().replace("-", "");
    private SignalingState state = SignalingState.STABLE;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private boolean hasTrack;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public SignalingState signalingState() {
        return state;
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    /**
     * Accepts any configuration until dispose, without storing or applying it.
     */
    public boolean setConfiguration(RTCConfiguration configuration) {
        return state != SignalingState.CLOSED;
    }

    public RtpSender addTrack(AudioTrack track, List<String> streamIds) {
        hasTrack = state != SignalingState.CLOSED;
        return hasTrack ? new RtpSender() : null;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        create(sdpObserver, SessionDescription.Type.OFFER, state == SignalingState.STABLE || state == SignalingState.HAVE_LOCAL_OFFER);
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        create(sdpObserver, SessionDescription.Type.ANSWER, state == SignalingState.HAVE_REMOTE_OFFER);
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        apply(sdpObserver, description, true);
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        apply(sdpObserver, description, false);
    }

    /** False before a remote description, as a candidate needs one. */
    public boolean addIceCandidate(IceCandidate candidate) {
        return remoteDescription != null && state != SignalingState.CLOSED;
    }

    public void dispose() {
        state = SignalingState.CLOSED;
    }

    /**
     * The SDP carries no ICE credentials or fingerprint, and creating it changes no state.
     */
    private void create(SdpObserver sdpObserver, SessionDescription.Type type, boolean allowed) {
        if (!allowed) {
            sdpObserver.onCreateFailure("cannot create " + type + " in state " + state);
            return;
        }
        // A plain audio description: one Opus stream, sent only when a track was added.
        sdpObserver.onCreateSuccess(new SessionDescription(type, "v=0\r\no=- " + sessionId + " 2 IN IP4 0.0.0.0\r\ns=-\r\nt=0 0\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=rtpmap:111 opus/48000/2\r\na=" + (hasTrack ? "sendrecv" : "recvonly") + "\r\n"));
    }

    /**
     * An offer is taken in STABLE, or again in its own offer state, and moves to that state; an
     * answer is taken only in the other side's offer state and returns to STABLE.
     */
    private void apply(SdpObserver sdpObserver, SessionDescription description, boolean local) {
        SignalingState offerState = local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
        SignalingState answerState = local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
        boolean offer = description.type == SessionDescription.Type.OFFER;
        if (offer ? state != SignalingState.STABLE && state != offerState : state != answerState) {
            sdpObserver.onSetFailure("cannot set " + description.type + " in state " + state);
            return;
        }
        if (local) localDescription = description;
        else remoteDescription = description;
        state = offer ? offerState : SignalingState.STABLE;
        observer.onSignalingChange(state);
        sdpObserver.onSetSuccess();
        // Jumps straight to CONNECTED with no checking step, and only after onSetSuccess, so
        // callers see the set succeed first.
        if (!offer) observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    }
}
