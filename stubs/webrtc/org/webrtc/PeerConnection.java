/*
 * Stand-in for org.webrtc.PeerConnection (stubs/, see README): one side of a call. It writes an SDP with one m= line per track added, keeps both descriptions, reports ICE gathering COMPLETE once the local one is set, CONNECTED once both are, and a remote video track for each video line of the remote SDP. No media flows on this host.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class PeerConnection {
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public interface Observer {
        void onSignalingChange(SignalingState state);
        void onIceConnectionChange(IceConnectionState state);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState state);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel channel);
        void onRenegotiationNeeded();
        void onAddTrack(RtpReceiver receiver, MediaStream[] streams);
    }

    public static class IceServer {
        final String uri;
        IceServer(String uri) { this.uri = uri; }
        public static Builder builder(String uri) { return new Builder(uri); }
        public static class Builder {
            private final String uri;
            Builder(String uri) { this.uri = uri; }
            public IceServer createIceServer() { return new IceServer(uri); }
        }
    }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.PLAN_B;
        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    private final Observer observer;
    private final List<MediaStreamTrack> tracks = new ArrayList<>();
    private SessionDescription local, remote;
    private boolean closed;

    PeerConnection(Observer observer) { this.observer = observer; }

    public boolean addTrack(MediaStreamTrack track, List<String> streamIds) { tracks.add(track); return true; }
    public void createOffer(SdpObserver result, MediaConstraints constraints) { describe(result, SessionDescription.Type.OFFER); }
    public void createAnswer(SdpObserver result, MediaConstraints constraints) {
        if (remote == null) result.onCreateFailure("No remote offer"); else describe(result, SessionDescription.Type.ANSWER);
    }
    private void describe(SdpObserver result, SessionDescription.Type type) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(System.nanoTime()).append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (MediaStreamTrack track : tracks) sdp.append("m=").append(track.kind).append(" 9 UDP/TLS/RTP/SAVPF 96\r\na=msid:party ").append(track.id).append("\r\n");
        result.onCreateSuccess(new SessionDescription(type, sdp.toString()));
    }
    public void setLocalDescription(SdpObserver result, SessionDescription description) {
        if (closed) { result.onSetFailure("Closed"); return; }
        local = description; result.onSetSuccess();
        observer.onIceGatheringChange(IceGatheringState.COMPLETE); connectIfReady();
    }
    public void setRemoteDescription(SdpObserver result, SessionDescription description) {
        if (closed || !description.description.startsWith("v=0")) { result.onSetFailure("Invalid description"); return; }
        remote = description;
        for (String line : description.description.split("\r?\n"))
            if (line.startsWith("m=video")) observer.onAddTrack(new RtpReceiver(new VideoTrack("remote")), new MediaStream[0]);
        result.onSetSuccess(); connectIfReady();
    }
    private void connectIfReady() { if (local != null && remote != null) observer.onIceConnectionChange(IceConnectionState.CONNECTED); }
    public SessionDescription getLocalDescription() { return local; }
    public void dispose() { closed = true; }
}
