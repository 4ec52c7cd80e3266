package net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.server.StubServer;

/** The mapzone server's action protocol through the program's own request classes. */
@RunWith(RobolectricTestRunner.class)
public class ActionRequestTest {
    private static StubServer server;

    @Before
    public void startServer() throws Exception {
        server = cn.dradavo.mapzone.ServerSetup.start();
    }

    private static final class Answer implements ActionListener {
        final CountDownLatch done = new CountDownLatch(1);
        String response;
        String failure;

        @Override
        public void onActionResponse(String response) {
            this.response = response;
            done.countDown();
        }

        @Override
        public void onFailure(String exception) {
            failure = exception;
            done.countDown();
        }
    }

    private static Answer post(String endpoint, String version) throws InterruptedException {
        Answer answer = new Answer();
        ActionRequest.ActionRequestBuilder builder = new ActionRequest.ActionRequestBuilder();
        builder.setUrl(server.url() + "/mapzone/" + endpoint);
        builder.setVersion(1001);
        builder.setProjectVersion(1001);
        builder.setProjectId("app");
        builder.setOperatorId("deputy");
        builder.setListener(answer);
        ActionRequest request = builder.build();
        request.setVersion(version);
        new NetworkClient().postAction(request);
        assertTrue(answer.done.await(20, TimeUnit.SECONDS));
        return answer;
    }

    @Test
    public void publicKeyArrivesAsActionAndData() throws Exception {
        Answer answer = post("getPublicKey.do", "1001");
        assertNull(answer.failure);
        String[] parts = answer.response.split("~");
        assertEquals("publicKey", parts[0]);
        JSONObject key = new JSONObject(parts[1]).getJSONObject("publicKey");
        assertEquals(1024, new BigInteger(key.getString("module"), 16).bitLength());
    }

    @Test
    public void answersOfAnotherVersionOrStatusFail() throws Exception {
        assertTrue(post("getPublicKey.do", "1002").failure.contains("Response version error"));
        assertTrue(post("noSuchAction.do", "1001").failure.contains("code=404"));
    }
}
