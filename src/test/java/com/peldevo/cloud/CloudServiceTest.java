package com.peldevo.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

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
 * Drives each CloudService action through its Operation class, as LibraryActivity does, against
 * the SToPR stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CloudServiceTest
{

    private static final String USER = "0f8fad5b-d9cb-469f-a165-70867728950e";

    private static final String OTHER_USER = "7c9e6679-7425-40de-944b-e07fc1f90ae7";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StoprServer server;

    private Application app;

    private CloudService service;

    private int startId;

    private final Receptor receptor = new Receptor();

    private final LinkedBlockingQueue<Intent> broadcasts = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception
    {
        server = StoprServer.start(0, folder.getRoot());
        app = RuntimeEnvironment.getApplication();
        CloudService.enableSSL(false);
        service = Robolectric.buildService(CloudService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, CloudService.class), service.onBind(null));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "RequestToken", "AccessToken", "ListBooks", "GetThumbnail",
                                            "PutBookMedia", "PutBook", "GetBookMedia" }) {
            filter.addAction("com.peldevo.cloud.Action" + action + "Finished");
            filter.addAction("com.peldevo.cloud.Action" + action + "Error");
        }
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
    public void requestAndAccessTokenTradeASignedChallengeForAToken() throws Exception
    {
        AccessToken token = signIn();
        assertEquals(USER, receptor.requestToken.getUserUUID());
        assertEquals(USER, token.getUserUUID());
        assertNotNull(token.getToken());
        assertNotNull(token.getSecret());
    }

    @Test
    public void accessTokenIsRefusedWhenTheChallengeIsSignedWithAnotherKey() throws Exception
    {
        Intent done = run(new RequestTokenOperation(app, receptor, "urn:uuid:" + USER));
        assertEquals(CloudService.ACTION_REQUEST_TOKEN_FINISHED, done.getAction());
        KeyPair signer = newKeyPair();
        AccessTokenRequest request = accessTokenRequest(receptor.requestToken, signer, newKeyPair());
        done = run(new AccessTokenOperation(app, receptor, request));
        assertEquals(CloudService.ACTION_ACCESS_TOKEN_ERROR, done.getAction());
        assertNull(receptor.accessToken);
    }

    @Test
    public void listBooksDeliversTheTokenUsersBooks() throws Exception
    {
        String mine = seedBook(USER, "res-1", "Mine");
        seedBook(OTHER_USER, "res-2", "Theirs");
        ListBooksOperation op = new ListBooksOperation(app, receptor);
        op.setStoprAccessToken(signIn());
        assertEquals(CloudService.ACTION_LIST_BOOKS_FINISHED, run(op).getAction());
        assertEquals(1, receptor.books.size());
        FulfilledBook book = receptor.books.get(0);
        assertEquals(mine, book.getUUID());
        assertEquals("Mine", book.getMetadata().getTitle());
        assertEquals("/books/fulfilled/" + mine + "/media/", book.getMediaLink());
    }

    @Test
    public void listBooksWithAnUnknownTokenEndsInError() throws Exception
    {
        ListBooksOperation op = new ListBooksOperation(app, receptor);
        op.setStoprAccessToken("not-issued", "secret");
        assertEquals(CloudService.ACTION_LIST_BOOKS_ERROR, run(op).getAction());
        assertNull(receptor.books);
    }

    @Test
    public void downloadThumbnailDeliversTheStoredImage() throws Exception
    {
        String uuid = seedBook(USER, "res-1", "Mine");
        byte[] png = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
        File thumbnails = new File(folder.getRoot(), "thumbnails");
        thumbnails.mkdirs();
        Files.write(new File(thumbnails, uuid + ".png").toPath(), png);
        DownloadThumbnailOperation op = new DownloadThumbnailOperation(app, receptor,
            "/books/fulfilled/" + uuid + "/thumbnail/", uuid);
        op.setStoprAccessToken(signIn());
        assertEquals(CloudService.ACTION_DOWNLOAD_THUMBNAIL_FINISHED, run(op).getAction());
        assertEquals(uuid, receptor.thumbnailKey);
        assertEquals(ContentType.PNG, receptor.thumbnailType);
        assertArrayEquals(png, receptor.thumbnail);
    }

    @Test
    public void uploadBookStoresItAndAnswersItWithLinks() throws Exception
    {
        String uuid = CloudService.calculateFulfilledBookUUID("urn:uuid:dist", "res-9", USER);
        FulfilledBook book = new FulfilledBook();
        book.setUUID(uuid);
        book.setDistributor("urn:uuid:dist");
        book.setResource("res-9");
        book.setUserUUID("urn:uuid:" + USER);
        book.setMetadata(new BookMetadata("Uploaded", "Someone", null, null, "en", "application/epub+zip", null));
        UploadBookOperation op = new UploadBookOperation(app, receptor, uuid, book);
        op.setStoprAccessToken(signIn());
        Intent done = run(op);
        assertEquals(CloudService.ACTION_UPLOAD_BOOK_FINISHED, done.getAction());
        assertEquals(uuid, done.getStringExtra("FulfilledBookID"));
        assertEquals(uuid, receptor.uploadKey);
        assertEquals("Uploaded", receptor.uploaded.getMetadata().getTitle());
        assertEquals(USER, receptor.uploaded.getUserUUID());
        assertEquals("dist", receptor.uploaded.getDistributor());
        assertEquals("/books/fulfilled/" + uuid + "/media/", receptor.uploaded.getMediaLink());
        assertNotNull(receptor.uploaded.getThumbnailLink());
        assertTrue(receptor.uploaded.getDateModified() > 0);
    }

    @Test
    public void uploadedMediaIsDownloadedThroughTheRedirect() throws Exception
    {
        String uuid = seedBook(USER, "res-1", "Mine");
        String mediaPath = "/books/fulfilled/" + uuid + "/media/";
        byte[] epub = "PK epub bytes".getBytes(StandardCharsets.UTF_8);
        File local = folder.newFile("local.epub");
        Files.write(local.toPath(), epub);
        AccessToken token = signIn();

        UploadMediaOperation upload = new UploadMediaOperation(app, uuid, local.getPath(), mediaPath, ContentType.EPUB);
        upload.setStoprAccessToken(token);
        Intent done = run(upload);
        assertEquals(CloudService.ACTION_UPLOAD_MEDIA_FINISHED, done.getAction());
        assertEquals(uuid, done.getStringExtra("ContentKey"));

        DownloadMediaOperation download = new DownloadMediaOperation(app, receptor, mediaPath, uuid);
        download.setStoprAccessToken(token);
        assertEquals(CloudService.ACTION_DOWNLOAD_MEDIA_FINISHED, run(download).getAction());
        assertEquals(uuid, receptor.mediaKey);
        assertEquals(ContentType.EPUB, receptor.mediaType);
        assertArrayEquals(epub, receptor.media);
    }

    /** Request token, then access token, as LibraryActivity chains them. */
    private AccessToken signIn() throws Exception
    {
        Intent done = run(new RequestTokenOperation(app, receptor, "urn:uuid:" + USER));
        assertEquals(CloudService.ACTION_REQUEST_TOKEN_FINISHED, done.getAction());
        assertEquals(USER, done.getStringExtra("UserUUID"));
        KeyPair user = newKeyPair();
        done = run(new AccessTokenOperation(app, receptor, accessTokenRequest(receptor.requestToken, user, user)));
        assertEquals(CloudService.ACTION_ACCESS_TOKEN_FINISHED, done.getAction());
        return receptor.accessToken;
    }

    private static KeyPair newKeyPair() throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    /** The caller's part: sign the challenge with signer, hand certified's public key as the certificate. */
    private static AccessTokenRequest accessTokenRequest(RequestToken requestToken, KeyPair signer, KeyPair certified)
        throws Exception
    {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(signer.getPrivate());
        signature.update(requestToken.getChallenge().getBytes(StandardCharsets.UTF_8));
        Base64.Encoder b64 = Base64.getEncoder();
        AccessTokenRequest request = new AccessTokenRequest();
        request.setRequestID(requestToken.getRequestID());
        request.setUserUUID(requestToken.getUserUUID());
        request.setChallengeResponse(b64.encodeToString(signature.sign()));
        request.setUserCertificate(b64.encodeToString(certified.getPublic().getEncoded()));
        request.setAuthenticationCertificate(b64.encodeToString(certified.getPublic().getEncoded()));
        request.setUsername("reader@example.org");
        request.setMethod("AdobeID");
        request.setDeviceID(b64.encodeToString(new byte[] { 1, 2, 3 }));
        request.setApplicationID("com.rentarel.rentaRelReader");
        request.setApplicationVersion("1.0");
        request.setApplicationName("Reader");
        return request;
    }

    private String seedBook(String user, String resource, String title) throws Exception
    {
        String uuid = CloudService.calculateFulfilledBookUUID("dist", resource, user);
        File books = new File(folder.getRoot(), "books");
        books.mkdirs();
        String json = String.format("{\"uuid\":\"%s\",\"user_uuid\":\"%s\",\"distributor\":\"dist\",\"resource\":\"%s\","
            + "\"modified\":{\"$date\":1000},\"metadata\":{\"title\":\"%s\"}}", uuid, user, resource, title);
        Files.write(new File(books, uuid + ".json").toPath(), json.getBytes(StandardCharsets.UTF_8));
        return uuid;
    }

    /**
     * Binds the operation, lets it start the service, hands the started intent to the service and
     * waits (bounded) for the action's broadcast.
     */
    private Intent run(CloudOperation op) throws Exception
    {
        op.setStoprEndpoint("127.0.0.1", server.getPort());
        app.bindService(new Intent(app, CloudService.class), op, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric also lists the bind intent (no action) among the started services.
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started != null && started.getAction() == null);
        assertNotNull(started);
        service.onStartCommand(started, 0, ++startId);
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent broadcast = broadcasts.poll(20, TimeUnit.MILLISECONDS);
            if (broadcast != null) {
                return broadcast;
            }
        }
        throw new AssertionError("No broadcast from CloudService for " + started.getAction());
    }

    private static byte[] readAll(InputStream in)
    {
        try {
            return in.readAllBytes();
        }
        catch (java.io.IOException ex) {
            throw new AssertionError(ex);
        }
    }

    /** Keeps what CloudService hands over; streams are read inside the call, as they close after it. */
    private static class Receptor
        implements CloudReceptor
    {
        volatile RequestToken requestToken;
        volatile AccessToken accessToken;
        volatile List<FulfilledBook> books;
        volatile String uploadKey;
        volatile FulfilledBook uploaded;
        volatile String thumbnailKey;
        volatile ContentType thumbnailType;
        volatile byte[] thumbnail;
        volatile String mediaKey;
        volatile ContentType mediaType;
        volatile byte[] media;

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

        @Override
        public void receiveFulfilledBooks(List<FulfilledBook> fulfilledBooks)
        {
            books = fulfilledBooks;
        }

        @Override
        public void receiveUploadBookResult(String contentKey, FulfilledBook returnedBook)
        {
            uploadKey = contentKey;
            uploaded = returnedBook;
        }

        @Override
        public void receiveMedia(String urlPath, ContentType contentType, InputStream inStream)
        {
            mediaKey = urlPath;
            mediaType = contentType;
            media = readAll(inStream);
        }

        @Override
        public void receiveThumbnail(String urlPath, ContentType contentType, InputStream inStream)
        {
            thumbnailKey = urlPath;
            thumbnailType = contentType;
            thumbnail = readAll(inStream);
        }

        @Override
        public void receiveInvalidAccessTokenError(AccessToken accessToken, Intent intent)
        {
        }
    }

}
