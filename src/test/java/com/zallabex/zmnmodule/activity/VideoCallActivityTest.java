package com.zallabex.zmnmodule.activity;

import static org.junit.Assert.assertEquals;

import java.time.Duration;

import cn.dradavo.mapzone.mainpage.MainPageStateBiz;
import stubs.server.StubServer;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.hyphenate.chat.EMClient;
import com.hyphenate.easecallkit.EaseCallKit;
import com.hyphenate.easecallkit.base.EaseCallKitConfig;
import com.hyphenate.easecallkit.base.EaseCallType;
import com.zallabex.zmnmodule.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/** An incoming call opens the registered call screen, which names the call's kind, hides the voice/video switch and shows its answer button. */
@RunWith(RobolectricTestRunner.class)
public class VideoCallActivityTest {

    private static VideoCallActivity incoming(EaseCallType type) {
        EaseCallKit.getInstance().registerVideoCallClass(VideoCallActivity.class);
        EaseCallKit.getInstance().init(RuntimeEnvironment.getApplication(), new EaseCallKitConfig());
        EaseCallKit.getInstance().onIncomingCall(type, "13800000000", null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VideoCallActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(VideoCallActivity.class, started).setup().visible().get();
    }

    @Test
    public void incomingCallsShowTheirKind() {
        VideoCallActivity video = incoming(EaseCallType.SINGLE_VIDEO_CALL);
        assertEquals("邀请你进行视频通话", ((TextView) video.findViewById(R.id.tv_call_state)).getText().toString());
        assertEquals(View.GONE, video.findViewById(R.id.bnt_video_transe).getVisibility());
        XhLoginActivityTest.tap(video.findViewById(R.id.btn_answer_call), "接听");

        VideoCallActivity voice = incoming(EaseCallType.SINGLE_VOICE_CALL);
        assertEquals("邀请你进行语音通话", ((TextView) voice.findViewById(R.id.tv_call_state_voice)).getText().toString());
        assertEquals(View.GONE, voice.findViewById(R.id.tv_voice_trans).getVisibility());
        XhLoginActivityTest.tap(voice.findViewById(R.id.btn_answer_call), "接听");
    }

    /** The home's page state is one per application and outlives a test's page: an earlier test may have left it registered. */
    @Before
    @After
    public void releaseHomeState() {
        EventBus.getDefault().unregister(MainPageStateBiz.getInstance());
    }

    /** The day's call usage posted where no server answers: its callback is told of the failure. */
    @Test
    public void usageReportToNoServerTellsItsCallback() throws Exception {
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        closed.close();
        final String[] failure = {null};
        com.zallabex.zmnmodule.track.HttpClient.getInstance().postToken("http://127.0.0.1:" + closed.getLocalPort() + "/trtccalling/todayUsed", "token",
                new com.zallabex.zmnmodule.track.HttpCallback() {
                    public void onResponse(String code, String content) { }
                    public void onActionResponse(String response) { }
                    public void onFailure(String exception) { failure[0] = exception; }
                });
        org.junit.Assert.assertNotNull(failure[0]);
    }

    /** Calls enabled by the patrol server: the main page's user refresh creates and logs in the chat account and reports usage; an incoming call then opens the call screen. */
    @Test
    public void signedInUserWithCallsGetsTheCall() throws Exception {
        StubServer server = XhLoginActivityTest.serverWithUser("13800000021", "secret", "", "true");
        XhLoginActivityTest.open(XhLoginActivityTest.signIn("13800000021", "secret"));
        for (int i = 0; i < 100 && (server.patrol.records("todayUsed").isEmpty() || EMClient.getInstance().getCurrentUser() == null); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(50);
        }
        assertEquals("13800000021", EMClient.getInstance().getCurrentUser());
        // the stand-in serves every test of the run: the user's id is the one it handed this sign-in
        String me = com.zallabex.zmnmodule.login2.UserSession.getInstance().getUser().getUser_id();
        assertEquals(me, server.patrol.records("todayUsed").get(0).get("user_id").getAsString());
        EaseCallKit.getInstance().onIncomingCall(EaseCallType.SINGLE_VIDEO_CALL, "13800000022", null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VideoCallActivity.class.getName(), started.getComponent().getClassName());
    }
}
