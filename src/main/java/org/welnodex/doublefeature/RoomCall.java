/*
 * Runs a one-to-one audio or video call between the host and guest of a two-person room, using
 * WebRTC and the activity's event API to carry signaling. A call starts from dial for the caller
 * or from an incoming offer in event for the callee; both reach start, then connect, which builds
 * the peer connection and media. The single open call lives in the static current field, and every
 * handler, timer and WebRTC callback checks current against its own instance, so once finish
 * clears it, late work does nothing. ICE candidates are not trickled: the full session description
 * is posted once, after gathering completes or a timer fires.
 */
package org.welnodex.doublefeature;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;
import java.util.UUID;

import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Receives WebRTC peer connection callbacks for the one active call and owns that call's native
 * media objects until finish disposes them.
 */
final class RoomCall implements PeerConnection.Observer {
    /**
     * Created once by the first connect and reused by later calls; egl backs the codecs, the
     * camera texture helper and both renderers.
     */
    static EglBase egl;
    static PeerConnectionFactory factory;
    /**
     * The one open call, or null; dial and incoming offers refuse to start a second call while it
     * is set.
     */
    static RoomCall current;
    final CinemaActivity activity;
    final String id;
    final boolean video;
    final JSONObject offer;
    LinearLayout bar, buttons;
    TextView status;
    SurfaceViewRenderer self, other;
    PeerConnection pc;
    VideoCapturer camera;
    SurfaceTextureHelper helper;
    VideoSource source;
    VideoTrack local, remote;
    AudioSource mic;
    AudioTrack sound;
    AudioManager audio;
    /**
     * sent keeps the description from being posted twice, answered makes the caller apply only the
     * first answer, and waiting is true only while a permission request from start is pending.
     */
    boolean sent, answered, connected, waiting, priorSpeaker;
    int priorMode;

    RoomCall(CinemaActivity owner, boolean withVideo, JSONObject signal) {
        activity = owner; video = withVideo; offer = signal;
        // The caller makes a fresh random id, and the callee reuses the one in the offer, so both
        // sides match later answer and end messages by the same callId.
        id = signal == null ? UUID.randomUUID().toString() : signal.optString("callId");
        current = this;
        bar = new LinearLayout(owner); bar.setOrientation(LinearLayout.VERTICAL); bar.setBackgroundColor(0xff19191e);
        status = new TextView(owner); status.setTextColor(0xffffffff); status.setGravity(Gravity.CENTER); status.setPadding(0, owner.dp(4), 0, owner.dp(4)); bar.addView(status);
        buttons = new LinearLayout(owner); bar.addView(buttons); attach(owner);
        // If the call is still open and not connected after 60 seconds, it is torn down and the
        // other side is told to end.
        owner.handler.postDelayed(() -> { if (current == this && !connected) finish("Call timed out", true); }, 60000);
        // An incoming call waits for the user's choice, while an outgoing call goes straight to
        // permission checks and setup.
        if (signal != null) {
            status.setText(withVideo ? "Incoming video call" : "Incoming audio call");
            button("Answer", v -> start()); button("Decline", v -> finish("", true));
        } else start();
    }

    static void attach(CinemaActivity owner) {
        RoomCall call = current;
        // Does nothing when there is no call, the call belongs to another activity, or the bar is
        // already in place; otherwise moves the bar into base.
        if (call == null || call.activity != owner || call.bar.getParent() == owner.base) return;
        if (call.bar.getParent() != null) ((ViewGroup) call.bar.getParent()).removeView(call.bar);
        // Inserts at index 1 so the bar sits below the first child, or at 0 when base is empty.
        owner.base.addView(call.bar, Math.min(1, owner.base.getChildCount()), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    static void dial(CinemaActivity owner, String type) {
        // Only an active two-person room with both seats taken can place a call.
        if (!owner.activeRoom || owner.capacity != 2 || owner.occupied < 2) { owner.alert("Invite someone to your two-person room first."); return; }
        if (current != null) { owner.alert("A call is already open."); return; }
        new RoomCall(owner, "video".equals(type), null);
    }

    static void event(CinemaActivity owner, JSONObject data) {
        // Accepts only call events sent by the other role: a host listens to "Guest" and a guest
        // to "Host".
        if (!"call".equals(data.optString("kind")) || !owner.activeRoom || owner.capacity != 2 || !(owner.host ? "Guest" : "Host").equals(data.optString("who"))) return;
        try {
            JSONObject body = new JSONObject(data.getString("body"));
            // Drops messages whose timestamp is more than 60 seconds off the local clock in either
            // direction; for example at=1,000,000 and now=1,070,000 gives 70,000, so it is
            // ignored.
            if (Math.abs(System.currentTimeMillis() - body.getLong("at")) > 60000) return;
            String type = body.getString("type"), callId = body.getString("callId");
            // A new offer opens a call only when none is open; every other message must carry the
            // open call's id.
            if ("offer".equals(type) && current == null && body.has("sdp")) new RoomCall(owner, body.optBoolean("video"), body);
            else if (current != null && current.activity == owner && current.id.equals(callId)) {
                // An answer is used only on the calling side, after connect has made pc, and only
                // once.
                if ("end".equals(type)) current.finish("Call ended", false);
                else if ("answer".equals(type) && current.offer == null && current.pc != null && !current.answered) { current.answered = true; current.receive(body, false); }
            }
        } catch (Exception ignored) {}
    }

    static void end(CinemaActivity owner) { if (current != null && current.activity == owner) current.finish("", true); }
    static void permissions(CinemaActivity owner, int code) {
        // 944 is the request code start uses; waiting drops a result that no pending request from
        // this call asked for.
        if (code == 944 && current != null && current.activity == owner && current.waiting) {
            current.waiting = false;
            if (current.allowed()) current.connect(); else current.finish("Enable microphone" + (current.video ? " and camera" : "") + " access for this call.", true);
        }
    }

    boolean allowed() { return activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED && (!video || activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED); }
    /**
     * Replaces Answer and Decline with End call; when permissions are missing, connect runs later
     * from permissions once the user responds.
     */
    void start() { buttons.removeAllViews(); status.setText("Connecting…"); button("End call", v -> finish("", true));
        if (!allowed()) { waiting = true; activity.requestPermissions(video ? new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA} : new String[]{Manifest.permission.RECORD_AUDIO}, 944); } else connect(); }
    void button(String label, View.OnClickListener click) {
        // "End…" and "Decline" labels get a second fill color, and focused buttons dim so
        // remote-control focus is visible.
        Button view = new Button(activity); view.setText(label); view.setAllCaps(false); view.setTextSize(13); view.setTextColor(Color.WHITE); Screen.skin(view, Color.WHITE, !label.startsWith("End") && !label.equals("Decline") ? 0xff34343b : 0xffbf3945, 12, 13);
        view.setOnFocusChangeListener((v, focused) -> v.setAlpha(focused ? .68f : 1)); view.setOnClickListener(click);
        // Zero width with weight 1 splits the row equally among the buttons.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, activity.dp(44), 1); p.setMargins(activity.dp(3), 0, activity.dp(3), activity.dp(5)); buttons.addView(view, p);
    }

    void connect() {
        try {
            if (factory == null) {
                // Initialization and factory creation run only once per process, guarded by the
                // static factory field.
                PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(activity.getApplicationContext()).createInitializationOptions());
                egl = EglBase.create();
                factory = PeerConnectionFactory.builder().setVideoEncoderFactory(new DefaultVideoEncoderFactory(egl.getEglBaseContext(), true, true)).setVideoDecoderFactory(new DefaultVideoDecoderFactory(egl.getEglBaseContext())).createPeerConnectionFactory();
            }
            // The previous mode and speaker state are kept so finish can restore them.
            audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE); priorMode = audio.getMode(); priorSpeaker = audio.isSpeakerphoneOn(); audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
            // Routes sound to the loudspeaker only when no wired headset or Bluetooth SCO link is
            // active.
            if (!audio.isWiredHeadsetOn() && !audio.isBluetoothScoOn()) audio.setSpeakerphoneOn(true);
            // A single public STUN server is configured, so both peers must reach each other with
            // server-reflexive or direct candidates.
            PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(Collections.singletonList(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer()));
            config.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN; pc = factory.createPeerConnection(config, this);
            mic = factory.createAudioSource(new MediaConstraints()); sound = factory.createAudioTrack("voice", mic); pc.addTrack(sound, Collections.singletonList("party"));
            // Rebuilds the button row in order: Mute, then Cam off for video, then End call; each
            // toggle flips the track's enabled flag and relabels itself.
            buttons.removeAllViews(); button("Mute", v -> { sound.setEnabled(!sound.enabled()); ((Button)v).setText(sound.enabled() ? "Mute" : "Unmute"); });
            if (video) {
                // Camera2 is used where the device supports it, otherwise the legacy Camera1 API.
                CameraEnumerator enumerator = Camera2Enumerator.isSupported(activity) ? new Camera2Enumerator(activity) : new Camera1Enumerator(false);
                // Prefer a front-facing camera, then fall back to any other
                for (boolean front : new boolean[]{true,false}) for (String name : enumerator.getDeviceNames()) if (camera == null && enumerator.isFrontFacing(name) == front) camera = enumerator.createCapturer(name, null);
                if (camera == null) { finish("Camera unavailable. Try an audio call.", true); return; }
                // The video strip goes above the status text at index 0 and is shorter on
                // television devices.
                LinearLayout views = new LinearLayout(activity); bar.addView(views, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(activity.isTelevision() ? 108 : 116))); other = new SurfaceViewRenderer(activity); self = new SurfaceViewRenderer(activity);
                // Remote video gets weight 2 and the self view weight 1, so the remote view takes
                // two thirds of the width; only the self view is mirrored.
                for (SurfaceViewRenderer r : new SurfaceViewRenderer[]{other, self}) { r.init(egl.getEglBaseContext(), null); r.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL); r.setMirror(r == self); views.addView(r, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, r == self ? 1 : 2)); }
                // Capture is requested at 640×480 and 24 frames per second into the video source.
                source = factory.createVideoSource(false); helper = SurfaceTextureHelper.create("DFCamera", egl.getEglBaseContext()); camera.initialize(helper, activity.getApplicationContext(), source.getCapturerObserver()); camera.startCapture(640, 480, 24);
                local = factory.createVideoTrack("camera", source); local.addSink(self); pc.addTrack(local, Collections.singletonList("party"));
                button("Cam off", v -> { local.setEnabled(!local.enabled()); ((Button)v).setText(local.enabled() ? "Cam off" : "Cam on"); });
            }
            button("End call", v -> finish("Call ended", true));
            // The callee applies the stored offer and then answers; the caller creates an offer,
            // whose Sdp observer sets it locally.
            if (offer != null) receive(offer, true); else pc.createOffer(new Sdp(), new MediaConstraints());
        } catch (Exception | LinkageError e) { Log.e("DFCall", "Setup failed", e); finish("Cannot start this call. Check camera and microphone access.", true); }
    }
    /**
     * WebRTC callbacks arrive off the main thread, so work is posted to the activity handler and
     * skipped if this call has finished meanwhile.
     */
    void ui(Runnable action) { activity.handler.post(() -> { if (current == this) action.run(); }); }

    void receive(JSONObject data, boolean answering) {
        // A missing sdp object yields an empty string, which fails the check below.
        String sdp = data.optJSONObject("sdp") == null ? "" : data.optJSONObject("sdp").optString("sdp");
        if (!sdp.startsWith("v=0")) { finish("Invalid call invitation.", false); return; }
        // On the callee the remote description is the offer and an answer is created once it is
        // set; on the caller it is the answer and nothing more follows.
        pc.setRemoteDescription(new Sdp() { @Override public void onSetSuccess() { if (answering) ui(() -> pc.createAnswer(new Sdp(), new MediaConstraints())); } },
                new SessionDescription(answering ? SessionDescription.Type.OFFER : SessionDescription.Type.ANSWER, sdp));
    }
    void send() {
        // send is reached both from ICE gathering completion and from the 5-second timer, and the
        // sent flag makes the first of them win.
        if (current != this || sent || pc == null || pc.getLocalDescription() == null) return;
        // The caller posts an offer and the callee an answer; the local description then holds the
        // candidates gathered so far.
        sent = true; post(offer == null ? "offer" : "answer", pc.getLocalDescription().description);
        if (!connected) status.setText(offer == null ? "Calling…" : "Connecting…");
    }
    void post(String type, String sdp) {
        try {
            // at feeds the 60-second freshness check in event on the receiving side, and video
            // tells the callee which kind of call to show.
            JSONObject body = new JSONObject().put("type", type).put("at", System.currentTimeMillis()).put("callId", id).put("video", video);
            if (sdp != null) body.put("sdp", new JSONObject().put("type", type).put("sdp", sdp));
            // The server's reply is ignored.
            activity.api(activity.payload("event", "kind", "call", "body", body.toString()), v -> {});
        } catch (Exception ignored) {}
    }
    void finish(String reason, boolean notify) {
        // Clearing current first makes repeat calls no-ops and silences queued callbacks; "end" is
        // posted only if the peer knows of the call, because we sent a description or received an
        // offer.
        if (current != this) return; current = null; if (notify && (sent || offer != null)) post("end", null);
        // stopCapture may throw, and the capturer is disposed either way.
        if (camera != null) { try { camera.stopCapture(); } catch (Exception ignored) {} camera.dispose(); }
        // Sinks are detached before the tracks and renderers behind them are released below.
        if (local != null) local.removeSink(self); if (remote != null) remote.removeSink(other);
        if (pc != null) pc.dispose(); if (local != null) local.dispose(); if (sound != null) sound.dispose(); if (mic != null) mic.dispose(); if (source != null) source.dispose(); if (helper != null) helper.dispose();
        if (self != null) self.release(); if (other != null) other.release();
        // Restores the speakerphone and audio mode saved in connect.
        if (audio != null) { audio.setSpeakerphoneOn(priorSpeaker); audio.setMode(priorMode); }
        // An empty reason, as used for Decline and End call, closes the call without a toast.
        if (bar.getParent() != null) ((ViewGroup) bar.getParent()).removeView(bar); if (reason.length() > 0) Toast.makeText(activity, reason, Toast.LENGTH_SHORT).show();
    }

    @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) { ui(() -> { switch (state) {
        case CONNECTED: case COMPLETED: connected = true; status.setText(video ? "Video call" : "Audio call"); break;
        // A dropped connection gets 15 seconds to return to CONNECTED before the call is ended.
        case DISCONNECTED: connected = false; status.setText("Reconnecting…"); activity.handler.postDelayed(() -> { if (current == this && !connected) finish("Connection lost", true); }, 15000); break;
        case FAILED: finish("Call failed on this network.", true); break; default: break; } }); }
    /**
     * With no trickle ICE, a complete gathering means the description now carries every candidate.
     */
    @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) { if (state == PeerConnection.IceGatheringState.COMPLETE) ui(this::send); }
    /**
     * Remote video is shown only in a video call; remote audio plays without a sink.
     */
    @Override public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) { MediaStreamTrack track = receiver.track(); if (track instanceof VideoTrack && video) ui(() -> { remote = (VideoTrack) track; remote.addSink(other); }); }
    @Override public void onSignalingChange(PeerConnection.SignalingState state) {}
    @Override public void onIceConnectionReceivingChange(boolean receiving) {}
    /**
     * Candidates are not sent one by one; they travel inside the full description posted by send.
     */
    @Override public void onIceCandidate(IceCandidate candidate) {}
    @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) {}
    @Override public void onAddStream(MediaStream stream) {}
    @Override public void onRemoveStream(MediaStream stream) {}
    @Override public void onDataChannel(DataChannel channel) {}
    @Override public void onRenegotiationNeeded() {}
    // Once the local description is set, the description is sent after a delay even if ICE gathering has not completed
    class Sdp implements SdpObserver { public void onCreateSuccess(SessionDescription d) { ui(() -> pc.setLocalDescription(new Sdp() { public void onSetSuccess() { activity.handler.postDelayed(RoomCall.this::send, 5000); } }, d)); } public void onSetSuccess() {} public void onCreateFailure(String error) { onSetFailure(error); } public void onSetFailure(String error) { ui(() -> finish("Call could not connect.", true)); } }
}
