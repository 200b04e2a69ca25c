/*
 * Drives VoiceCallManager end to end in Robolectric. Each test signs in as 10001, waits for an
 * authenticated IM connection, and uses an ImPeer logged in as 10002 to exchange call signals as
 * IM messages of VoiceCallManager.SIGNAL_TYPE whose payload carries call_id, kind and data. The
 * tests cover incoming and outgoing calls, the chat's call bar, declining, silent alerts and a
 * refused invite, checking the manager's presentation, notifications, sound players, audio mode
 * and the stub server's REST log. VoiceCallService is bound by hand through bindService and torn
 * down through endProcess, which also fires its binder's death recipients.
 */
package app.voicecall;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.chat.uikit.UIKitConfig;
import com.chat.uikit.chat.ChatActivity;
import com.chat.uikit.chat.call.VoiceCallService;
import com.lorvevan.wukongim.entity.WKChannel;
import com.lorvevan.wukongim.message.WKConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import entity.ComposerMenuItem;
import events.EventBus;
import my.vipchat.app.R;
import stub.StubServers;
import testsupport.ImPeer;
import testsupport.TestHost;

@RunWith(RobolectricTestRunner.class)
public class VoiceCallManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private final AudioManager audio = app.getSystemService(AudioManager.class);
    private final VoiceCallManager calls = VoiceCallManager.INSTANCE;
    /**
     * Every MediaPlayer the app creates, in creation order, so players.get(0) is the first
     * ringtone or outgoing tone.
     */
    private final List<MediaPlayer> players = new CopyOnWriteArrayList<>();
    private StubServers servers;

    @Before
    public void connect() throws Exception {
        servers = TestHost.servers();
        TestHost.signIn("10001");
        UIKitConfig.getInstance().startConnection();
        TestHost.await(() -> WKConnection.getInstance().hasAuthenticatedConnection());
        // The device plays any sound for a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @Test
    public void incomingCallRingsIsAnsweredFromItsNotificationAndHungUpFromTheCallNotification() throws Exception {
        // The service is bound before the invite arrives so the app's bind on answering reaches
        // this instance.
        ServiceController<VoiceCallService> service = bindService();
        try (ImPeer bob = peer()) {
            String callID = invite(bob);
            // The answer action appearing shows that the invite was handled.
            TestHost.await(() -> calls.presentation().getAnswer());
            assertTrue(calls.presentation().getHangup());
            assertEquals("10002 邀请你语音通话", calls.presentation().getTitle());
            assertTrue(players.get(0).isPlaying());
            // An invited call is not yet current; it becomes current only after the answer SDP
            // arrives.
            assertFalse(calls.isCurrentCall(callID));
            Notification incoming = shadowOf(notifications).getAllNotifications().get(0);
            assertEquals("接听", incoming.actions[0].title.toString());

            // The first action answers: the peer receives accept, then an offer.
            incoming.actions[0].actionIntent.send();
            assertEquals("accept", signal(bob.next("recv")).getString("kind"));
            // Bound and handshaken, the callee's engine is ready and offers.
            JSONObject offer = signal(bob.next("recv"));
            assertEquals("offer", offer.getString("kind"));
            assertTrue(offer.getJSONObject("data").getString("sdp").contains("m=audio"));
            // Answering ends the ringtone player and removes the incoming notification.
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
            assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
            assertEquals("正在连接通话…", calls.presentation().getTitle());
            assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

            // The peer answers the offer with a one-line audio SDP; the awaited audio controls
            // show it was taken.
            send(bob, callID, "answer", new JSONObject().fluentPut("sdp", "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"));
            TestHost.await(() -> calls.presentation().getAudioControls());
            assertEquals("通话中", calls.presentation().getTitle());
            assertTrue(calls.isCurrentCall(callID));

            // Robolectric only records started services, so the intent carrying the call ID is
            // handed to onStartCommand by hand to get the ongoing notification.
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(callID, started.getStringExtra("call_id"));
            service.get().onStartCommand(started, 0, 1);
            Notification ongoing = shadowOf(service.get()).getLastForegroundNotification();
            assertEquals("挂断", ongoing.actions[0].title.toString());
            // The ongoing notification's first action hangs up, which sends end to the peer and
            // makes the service stop itself.
            ongoing.actions[0].actionIntent.send();
            assertEquals("end", signal(bob.next("recv")).getString("kind"));
            TestHost.await(() -> shadowOf(service.get()).isStoppedBySelf());
            // The engine's release gave the audio mode back.
            assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
            assertTrue(calls.presentation().getRetry());
            assertEquals("通话已结束", calls.presentation().getTitle());
            // The server learns of the end asynchronously, hence the wait on its request log.
            TestHost.await(() -> servers.rest.received.stream().anyMatch(r -> r.path.equals("calls/" + callID + "/end")));
        } finally {
            // endProcess runs even when an assertion fails, so the manager sees the call's process
            // end before the next test.
            endProcess(service);
        }
    }

    @Test
    public void outgoingCallTonesUntilAnsweredAndAnswersTheOffer() throws Exception {
        ServiceController<VoiceCallService> service = bindService();
        try (ImPeer bob = peer()) {
            // Started from the chat's composer tool.
            ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)
                    .putExtra(ChatActivity.EXTRA_CHANNEL_ID, "10002").putExtra(ChatActivity.EXTRA_CHANNEL_TYPE, (byte) 1)).setup().get();
            // collect returns the composer tools registered under chat_function for this chat;
            // only the one whose sid is voice_call is clicked.
            for (ComposerMenuItem tool : EventBus.getInstance().<ComposerMenuItem>collect("chat_function", chat)) {
                if (tool.sid.equals("voice_call")) tool.click.onClick(chat);
            }
            JSONObject invite = signal(bob.next("recv"));
            assertEquals("invite", invite.getString("kind"));
            String callID = invite.getString("call_id");
            // The outgoing tone plays while the peer has not answered.
            assertTrue(players.get(0).isPlaying());
            assertEquals("正在呼叫…", calls.presentation().getTitle());
            // Unlike an incoming call, an outgoing one is current from the invite on.
            assertTrue(calls.isCurrentCall(callID));

            // The peer accepts on the server and over IM, then sends its own offer, so here the
            // app answers instead of offering.
            bob.post(servers.rest.baseUrl() + "calls/" + callID + "/accept", new JSONObject());
            send(bob, callID, "accept", new JSONObject());
            send(bob, callID, "offer", new JSONObject().fluentPut("sdp", "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"));
            JSONObject answer = signal(bob.next("recv"));
            assertEquals("answer", answer.getString("kind"));
            // a=sendrecv in the answer marks two-way audio.
            assertTrue(answer.getJSONObject("data").getString("sdp").contains("a=sendrecv"));
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
            TestHost.await(() -> calls.presentation().getAudioControls());

            // The peer hangs up.
            send(bob, callID, "end", new JSONObject());
            TestHost.await(() -> shadowOf(service.get()).isStoppedBySelf());
            assertTrue(calls.presentation().getRetry());
            // After the peer's end the call is no longer current.
            assertFalse(calls.isCurrentCall(callID));
        } finally {
            endProcess(service);
        }
    }

    @Test
    public void theChatsCallBarAnswersMutesAndHangsUp() throws Exception {
        ServiceController<VoiceCallService> service = bindService();
        try (ImPeer bob = peer()) {
            ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)
                    .putExtra(ChatActivity.EXTRA_CHANNEL_ID, "10002").putExtra(ChatActivity.EXTRA_CHANNEL_TYPE, (byte) 1)).setup().get();
            String callID = invite(bob);
            // The bar's texts are the title followed by its buttons; an invite shows the title
            // with 接听 and 挂断.
            TestHost.await(() -> bar(chat).equals(List.of("10002 邀请你语音通话", "接听", "挂断")));
            button(chat, "接听").performClick();
            assertEquals("accept", signal(bob.next("recv")).getString("kind"));
            assertEquals("offer", signal(bob.next("recv")).getString("kind"));
            send(bob, callID, "answer", new JSONObject().fluentPut("sdp", "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"));
            TestHost.await(() -> bar(chat).equals(List.of("通话中", "挂断", "静音", "免提")));

            button(chat, "静音").performClick();
            // Mute state is read through the service's private engine field and that engine's
            // private muted field by reflection.
            Field engine = VoiceCallService.class.getDeclaredField("engine");
            Field muted = VoiceMediaEngine.class.getDeclaredField("muted");
            engine.setAccessible(true);
            muted.setAccessible(true);
            VoiceMediaEngine running = (VoiceMediaEngine) engine.get(service.get());
            // The mute reaches the engine asynchronously, so the flag is polled; a reflective
            // access failure turns into an assertion error.
            TestHost.await(() -> {
                try {
                    return muted.getBoolean(running);
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            });
            // After muting, the button at index 2 switches to the 取消静音 label.
            assertEquals("取消静音", bar(chat).get(2));

            button(chat, "挂断").performClick();
            assertEquals("end", signal(bob.next("recv")).getString("kind"));
            // Once hung up the bar shows only the ended title and the 重拨 button.
            assertEquals(List.of("通话已结束", "重拨"), bar(chat));
        } finally {
            endProcess(service);
        }
    }

    /** The chat's call bar, the last view of its top frame. */
    private static ViewGroup callBar(ChatActivity chat) {
        // The call bar is taken to be the last child of frameTop; a view added after it would
        // throw off every lookup below.
        ViewGroup top = chat.findViewById(R.id.frameTop);
        return (ViewGroup) top.getChildAt(top.getChildCount() - 1);
    }

    /** The texts of the shown call bar, its title first. */
    private static List<String> bar(ChatActivity chat) {
        ViewGroup bar = callBar(chat);
        List<String> texts = new ArrayList<>();
        // A hidden bar gives an empty list, so an await comparing against a full list keeps
        // waiting until the bar is shown.
        for (int i = 0; bar.getVisibility() == View.VISIBLE && i < bar.getChildCount(); i++) texts.add(((TextView) bar.getChildAt(i)).getText().toString());
        return texts;
    }

    private static View button(ChatActivity chat, String text) {
        // The child at the label's index in bar is the button; for an absent label indexOf gives
        // -1, getChildAt(-1) returns null, and the click throws NullPointerException.
        return callBar(chat).getChildAt(bar(chat).indexOf(text));
    }

    @Test
    public void incomingCallIsDeclinedFromItsNotification() throws Exception {
        // No service is bound here, since the call is declined before any answer.
        try (ImPeer bob = peer()) {
            String callID = invite(bob);
            TestHost.await(() -> calls.presentation().getAnswer());
            Notification incoming = shadowOf(notifications).getAllNotifications().get(0);
            assertEquals("拒绝", incoming.actions[1].title.toString());
            // The second action declines: end goes to the caller, the notification is removed and
            // the server is told.
            incoming.actions[1].actionIntent.send();
            assertEquals("end", signal(bob.next("recv")).getString("kind"));
            assertEquals("通话已结束", calls.presentation().getTitle());
            assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
            TestHost.await(() -> servers.rest.received.stream().anyMatch(r -> r.path.equals("calls/" + callID + "/end")));
        }
    }

    @Test
    public void alertsStaySilentWhenNotificationsAreOff() throws Exception {
        // With notifications disabled the invite still reaches the answerable state, but no player
        // is created and nothing is posted.
        shadowOf(notifications).setNotificationsEnabled(false);
        try (ImPeer bob = peer()) {
            String callID = invite(bob);
            TestHost.await(() -> calls.presentation().getAnswer());
            assertTrue(players.isEmpty());
            assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
            // The caller cancels.
            send(bob, callID, "end", new JSONObject());
            TestHost.await(() -> calls.presentation().getRetry());
        }
    }

    @Test
    public void aRefusedInviteEndsTheCallWithTheServersReason() throws Exception {
        // The call goes to uid 99999; the server's refusal ends it with its reason as the title,
        // and no tone player is ever created.
        calls.startCall(new WKChannel("99999", (byte) 1));
        assertEquals("正在呼叫…", calls.presentation().getTitle());
        TestHost.await(() -> calls.presentation().getRetry());
        assertEquals("对方不存在", calls.presentation().getTitle());
        assertTrue(players.isEmpty());
    }

    private ImPeer peer() throws Exception {
        // Opens a session for 10002 in the stub server's state and connects the peer to the IM
        // port with it.
        return new ImPeer(servers.im.port(), "10002", servers.state.openSession("10002"));
    }

    /** Bob calls the app's user on the server and invites over IM; the call's ID. */
    private String invite(ImPeer bob) throws Exception {
        // The server creates the call and returns its call_id, which every later signal carries.
        String callID = bob.post(servers.rest.baseUrl() + "calls", new JSONObject().fluentPut("peer_uid", "10001")).getString("call_id");
        send(bob, callID, "invite", new JSONObject());
        return callID;
    }

    private static void send(ImPeer bob, String callID, String kind, JSONObject data) throws Exception {
        // client_msg_no joins the kind and call ID, so each kind of signal gets its own number per
        // call; the message goes to channel 10001 with channel type 1.
        bob.send(new JSONObject().fluentPut("t", "send").fluentPut("client_msg_no", kind + callID).fluentPut("channel_id", "10001")
                .fluentPut("channel_type", 1).fluentPut("type", VoiceCallManager.SIGNAL_TYPE)
                .fluentPut("payload", new JSONObject().fluentPut("call_id", callID).fluentPut("kind", kind).fluentPut("data", data)));
    }

    private static JSONObject signal(JSONObject recv) {
        // Fails unless the received message is a call signal, then returns its payload.
        assertEquals(VoiceCallManager.SIGNAL_TYPE, recv.getIntValue("type"));
        return recv.getJSONObject("payload");
    }

    /** The host's part: the service that the app's next bind reaches. */
    private ServiceController<VoiceCallService> bindService() {
        // The service is created but not started, and its binder is registered so that the app's
        // bind to this component gets it.
        ServiceController<VoiceCallService> service = Robolectric.buildService(VoiceCallService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VoiceCallService.class), service.get().onBind(null));
        return service;
    }

    /** The host's part: the call's process ends with its service, and its binder dies. */
    private void endProcess(ServiceController<VoiceCallService> service) throws Exception {
        // The binder is fetched before destroy; firing each death recipient and idling the main
        // looper lets the manager handle the lost service within the test.
        IBinder binder = service.get().onBind(null);
        service.destroy();
        for (IBinder.DeathRecipient recipient : shadowOf((Binder) binder).getDeathRecipients()) recipient.binderDied();
        ShadowLooper.idleMainLooper();
    }
}
