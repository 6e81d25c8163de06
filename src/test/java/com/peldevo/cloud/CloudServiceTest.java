/*
 * Runs CloudService in Robolectric against a StoprServer on loopback and checks that an access
 * token request fails when the challenge is signed with a key other than the one in the
 * certificate. setUp starts the server on port 0 in a temporary folder, creates the service, makes
 * bindService reach that same instance and queues four token broadcasts. run binds an operation,
 * takes the service start it asked for, passes it to onStartCommand and waits for one broadcast.
 * The test gets a request token first, then builds an AccessTokenRequest from its request ID, user
 * UUID and challenge.
 */
package com.peldevo.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.rentarel.rentaRelReader.TestHost;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stopr.StoprServer;

/**
 * The access token CloudService refuses, driven through the Operation classes as LibraryActivity
 * chains them, against the SToPR stand-in on loopback. The other actions are taken by the
 * library's cloud jobs (CloudSyncJobsTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CloudServiceTest
{

    /**
     * Fixed user UUID, sent in urn:uuid: form with the request token call.
     */
    private static final String USER = "0f8fad5b-d9cb-469f-a165-70867728950e";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StoprServer server;

    private Application app;

    private CloudService service;

    private int startId;

    /**
     * One receptor serves both operations, so the request token from the first call can be read
     * before the second.
     */
    private final Receptor receptor = new Receptor();

    /**
     * A thread-safe queue, because the receiver adds broadcasts while run polls for them.
     */
    private final LinkedBlockingQueue<Intent> broadcasts = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception
    {
        server = StoprServer.start(0, folder.getRoot());
        app = RuntimeEnvironment.getApplication();
        CloudService.enableSSL(false);
        service = Robolectric.buildService(CloudService.class).create().get();
        // Robolectric hands this binder to any bind for CloudService, so operations reach the
        // service created here rather than a new instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, CloudService.class), service.onBind(null));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { CloudService.ACTION_REQUEST_TOKEN_FINISHED, CloudService.ACTION_REQUEST_TOKEN_ERROR,
                                            CloudService.ACTION_ACCESS_TOKEN_FINISHED, CloudService.ACTION_ACCESS_TOKEN_ERROR }) {
            filter.addAction(action);
        }
        // Only local broadcasts with the four token actions reach the queue.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown()
    {
        service.onDestroy();
        server.stop();
    }

    @Test
    public void accessTokenIsRefusedWhenTheChallengeIsSignedWithAnotherKey() throws Exception
    {
        // Step one must succeed (FINISHED), and it leaves the request token in the receptor.
        Intent done = run(new RequestTokenOperation(app, receptor, "urn:uuid:" + USER));
        assertEquals(CloudService.ACTION_REQUEST_TOKEN_FINISHED, done.getAction());
        RequestToken requestToken = receptor.requestToken;
        // The generator makes two key pairs: the first pair's private key signs the challenge, the
        // second pair's public key goes into the certificate.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        // The challenge is signed with one key while the certificate hands over another's public key.
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(generator.generateKeyPair().getPrivate());
        signature.update(requestToken.getChallenge().getBytes(StandardCharsets.UTF_8));
        Base64.Encoder b64 = Base64.getEncoder();
        // The certificate is just the Base64 of the public key's standard encoding, and the same
        // string serves as user and authentication certificate.
        String certificate = b64.encodeToString(generator.generateKeyPair().getPublic().getEncoded());
        AccessTokenRequest request = new AccessTokenRequest();
        request.setRequestID(requestToken.getRequestID());
        request.setUserUUID(requestToken.getUserUUID());
        request.setChallengeResponse(b64.encodeToString(signature.sign()));
        request.setUserCertificate(certificate);
        request.setAuthenticationCertificate(certificate);
        request.setUsername("reader@example.org");
        request.setMethod("ExampleID");
        request.setDeviceID(b64.encodeToString(new byte[] { 1, 2, 3 }));
        request.setApplicationID("com.rentarel.rentaRelReader");
        request.setApplicationVersion("1.0");
        request.setApplicationName("Reader");

        done = run(new AccessTokenOperation(app, receptor, request));
        // The mismatch must end in the ERROR broadcast, with no access token handed to the
        // receptor.
        assertEquals(CloudService.ACTION_ACCESS_TOKEN_ERROR, done.getAction());
        assertNull(receptor.accessToken);
    }

    /**
     * Binds the operation, lets it start the service, hands the started intent to the service and
     * waits (bounded) for the action's broadcast.
     */
    private Intent run(CloudOperation op) throws Exception
    {
        // The operation must target the loopback server's actual port before it binds.
        op.setStoprEndpoint("127.0.0.1", server.getPort());
        app.bindService(new Intent(app, CloudService.class), op, Context.BIND_AUTO_CREATE);
        // Idling the main looper delivers the queued bind callbacks, after which the operation's
        // service start shows up among the started services.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric also lists the bind intent (no action) among the started services.
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started != null && started.getAction() == null);
        assertNotNull(started);
        // startId grows with each call, so every start command gets its own id.
        service.onStartCommand(started, 0, ++startId);
        Intent[] broadcast = new Intent[1];
        // The lambda cannot assign a local, so the polled broadcast is kept in a one-slot array;
        // the wait ends once the queue yields one.
        TestHost.waitFor("broadcast for " + started.getAction(), () -> (broadcast[0] = broadcasts.poll()) != null, () -> { });
        return broadcast[0];
    }

    /** Keeps the tokens CloudService hands over. */
    private static class Receptor
        implements CloudReceptor
    {
        /**
         * volatile, so tokens set by the callback thread are seen by the test thread.
         */
        volatile RequestToken requestToken;
        volatile AccessToken accessToken;

        @Override
        public void receiveAccessToken(String userUUID, AccessToken token)
        {
            accessToken = token;
        }

        @Override
        public void receiveRequestToken(String userUUID, RequestToken token)
        {
            requestToken = token;
        }

        /**
         * The remaining callbacks do nothing, since this test only reads the two tokens.
         */
        @Override
        public void receiveFulfilledBooks(List<FulfilledBook> fulfilledBooks)
        {
        }

        @Override
        public void receiveUploadBookResult(String fulfilledBookID, FulfilledBook returnedBook)
        {
        }

        @Override
        public void receiveMedia(String contentKey, ContentType contentType, InputStream inStream)
        {
        }

        @Override
        public void receiveThumbnail(String contentKey, ContentType contentType, InputStream inStream)
        {
        }

        @Override
        public void receiveInvalidAccessTokenError(AccessToken accessToken, Intent intent)
        {
        }
    }

}
