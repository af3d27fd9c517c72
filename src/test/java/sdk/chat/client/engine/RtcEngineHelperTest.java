package sdk.chat.client.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.obvovex.video.livechat.Await;
import com.obvovex.video.livechat.prefs.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import android.app.Application;

import base.sdk.call.manager.CallManagerProvider;
import io.agora.rtm.LocalInvitation;
import io.agora.rtm.RemoteInvitation;
import io.agora.rtm.RtmCallEventListener;
import io.agora.rtm.RtmClient;
import lib.common.calling.core.CallEventListener;

/** The app's call engine against a second RTM client of the same process playing the peer. */
@RunWith(RobolectricTestRunner.class)
public class RtcEngineHelperTest {
    private final List<String> mine = new CopyOnWriteArrayList<>();
    private final List<String> peers = new CopyOnWriteArrayList<>();
    private RemoteInvitation received;
    private RtcEngineHelper engine;
    private RtmClient peer;

    @Before
    public void logInBothSides() {
        Application app = RuntimeEnvironment.getApplication();
        AppPreferences.getInstance().putString("KEY_MY_UID", "u1");
        engine = CallManagerProvider.getRtcEngineHelper(app);
        engine.updateToken("token-u1");
        CallManagerProvider.getCallListenerRegistry(app).addListener(new CallEventListener() {
            @Override public void onLocalInvitationSent(LocalInvitation i) { mine.add("sent " + i.getChannelId()); }
            @Override public void onLocalInvitationAccepted(LocalInvitation i, String r) { mine.add("accepted"); }
            @Override public void onLocalInvitationRefused(LocalInvitation i, String r) { mine.add("refused " + r); }
            @Override public void onLocalInvitationCanceled(LocalInvitation i) { mine.add("canceled"); }
            @Override public void onRemoteInvitationReceived(RemoteInvitation i) { mine.add("invited by " + i.getCallerId()); }
        });
        peer = RtmClient.createInstance(app, "app", null);
        peer.getRtmCallManager().setEventListener(new RtmCallEventListener() {
            @Override public void onLocalInvitationReceivedByPeer(LocalInvitation i) {}
            @Override public void onLocalInvitationAccepted(LocalInvitation i, String r) {}
            @Override public void onLocalInvitationRefused(LocalInvitation i, String r) {}
            @Override public void onLocalInvitationCanceled(LocalInvitation i) {}
            @Override public void onLocalInvitationFailure(LocalInvitation i, int e) {}
            @Override public void onRemoteInvitationReceived(RemoteInvitation i) {
                received = i;
                peers.add("invited " + i.getContent());
            }
            @Override public void onRemoteInvitationAccepted(RemoteInvitation i) {}
            @Override public void onRemoteInvitationRefused(RemoteInvitation i) {}
            @Override public void onRemoteInvitationCanceled(RemoteInvitation i) { peers.add("canceled"); }
            @Override public void onRemoteInvitationFailure(RemoteInvitation i, int e) {}
        });
        peer.login(null, "u2", null);
        Await.until(() -> "u1".equals(engine.getLoggedInUserId()));
    }

    @Test
    public void anInvitationReachesThePeerAndItsAnswersComeBack() {
        engine.sendSignal("u2", "ch1", "{meta}");
        Await.until(() -> mine.contains("sent ch1") && peers.contains("invited {meta}"));
        peer.getRtmCallManager().acceptRemoteInvitation(received, null);
        Await.until(() -> mine.contains("accepted"));

        engine.sendSignal("u2", "ch2", "{meta}");
        Await.until(() -> mine.contains("sent ch2"));
        received.setResponse("busy");
        peer.getRtmCallManager().refuseRemoteInvitation(received, null);
        Await.until(() -> mine.contains("refused busy"));

        // With no invitation to answer, refusing cancels the call this side is ringing with.
        engine.sendSignal("u2", "ch3", "{meta}");
        Await.until(() -> mine.contains("sent ch3"));
        engine.refuseRemoteInvitation(null);
        Await.until(() -> mine.contains("canceled") && peers.contains("canceled"));
    }

    @Test
    public void anIncomingInvitationReachesTheListeners() {
        LocalInvitation call = peer.getRtmCallManager().createLocalInvitation("u1");
        call.setChannelId("ch9");
        peer.getRtmCallManager().sendLocalInvitation(call, null);
        Await.until(() -> mine.contains("invited by u2"));
        assertTrue(mine.contains("invited by u2"));
        assertEquals(1, mine.size());
    }
}
