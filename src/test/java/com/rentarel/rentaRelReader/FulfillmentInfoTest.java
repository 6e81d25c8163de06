package com.rentarel.rentaRelReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipOutputStream;

/** DLReaderApplication.gatherFulfillmentInfo on books fulfilled through DRMProcessorClient. */
@RunWith(RobolectricTestRunner.class)
public class FulfillmentInfoTest {

	private static final String DISTRIBUTOR = "urn:uuid:0a1b2c3d-0000-4000-8000-000000000001";
	private static final String RESOURCE = "urn:uuid:0a1b2c3d-0000-4000-8000-0000000000aa";

	private HttpServer server;
	private byte[] epub;

	@Before
	public void setUp() throws Exception {
		epub = makeEpub("Fulfilled Book");
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/store/book.epub", exchange -> {
			exchange.sendResponseHeaders(200, epub.length);
			exchange.getResponseBody().write(epub);
			exchange.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void fulfilledBookGetsCloudIdsOfItsLicence() throws Exception {
		DRMProcessorClient drm = DRMProcessorClient.getInstance();
		final Set<String> activationErrors = new HashSet<String>();
		drm.registerListener(new DRMProcessorClientAdapter() {
			@Override
			public void onActivationFinished(Set<String> errors) {
				activationErrors.addAll(errors);
				DRMProcessorClient.getInstance().unregisterListener(this);
			}
		});
		drm.activateDevice("reader@example.com", "secret", "SToPR");
		assertTrue(activationErrors.toString(), activationErrors.isEmpty());
		String userID = drm.getActivationsWithCredentials().get(0).getUserID();

		File acsm = new File(DLReaderApplication.getBookPathFromFilename("book.acsm"));
		OutputStream out = new FileOutputStream(acsm);
		out.write(TestFiles.acsm(false, DISTRIBUTOR, "http://127.0.0.1:" + server.getAddress().getPort() + "/fulfillment",
				RESOURCE, "<metadata><dc:title>Fulfilled Book</dc:title></metadata>"
				+ "<src>http://127.0.0.1:" + server.getAddress().getPort() + "/store/book.epub</src>")
				.getBytes(StandardCharsets.UTF_8));
		out.close();

		final Set<String> fulfillmentErrors = new HashSet<String>();
		final Uri[] fulfilled = new Uri[1];
		drm.registerListener(new DRMProcessorClientAdapter() {
			@Override
			public void onFulfillmentFinished(Set<String> errors, Uri fulfilledFileUri) {
				fulfillmentErrors.addAll(errors);
				fulfilled[0] = fulfilledFileUri;
				DRMProcessorClient.getInstance().unregisterListener(this);
			}
		});
		Uri row = Uri.parse("content://com.rentarel.provider.DLReaderDataProvider/books/7");
		drm.fulfillItem(row, acsm.getAbsolutePath());
		assertTrue(fulfillmentErrors.toString(), fulfillmentErrors.isEmpty());
		assertEquals(row, drm.getFulfillmentId());

		// LibraryActivity.fulfillmentFinished passes the decoded file Uri on as the book's path.
		ContentValues cv = DLReaderApplication.gatherFulfillmentInfo(Uri.decode(fulfilled[0].toString()), 160f);

		String user = userID.substring("urn:uuid:".length());
		String expected = nameUUIDv5("b54ed53c-f53f-4095-bf1b-c8351f1eba62",
				DISTRIBUTOR.substring("urn:uuid:".length()) + "&" + RESOURCE + "&" + user);
		assertEquals(expected, cv.getAsString("cloud_uuid"));
		assertEquals(user, cv.getAsString("cloud_user_id"));
		assertEquals(DISTRIBUTOR, cv.getAsString("distributor_id"));
		assertEquals(RESOURCE, cv.getAsString("resource_id"));
	}

	@Test
	public void bookWithoutLicenceGetsNoCloudIds() throws Exception {
		File book = new File(DLReaderApplication.getBookPathFromFilename("free.epub"));
		OutputStream out = new FileOutputStream(book);
		out.write(epub);
		out.close();

		ContentValues cv = DLReaderApplication.gatherFulfillmentInfo(book.getAbsolutePath(), 160f);

		assertFalse(cv.containsKey("cloud_uuid"));
		assertEquals(0, cv.size());
	}

	/** RFC 4122 version-5 (SHA-1) name-based UUID. */
	private static String nameUUIDv5(String namespace, String name) throws Exception {
		UUID ns = UUID.fromString(namespace);
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		sha1.update(ByteBuffer.allocate(16).putLong(ns.getMostSignificantBits())
				.putLong(ns.getLeastSignificantBits()).array());
		byte[] hash = sha1.digest(name.getBytes(StandardCharsets.UTF_8));
		hash[6] = (byte) ((hash[6] & 0x0f) | 0x50);
		hash[8] = (byte) ((hash[8] & 0x3f) | 0x80);
		ByteBuffer bytes = ByteBuffer.wrap(hash, 0, 16);
		return new UUID(bytes.getLong(), bytes.getLong()).toString();
	}

	private static byte[] makeEpub(String title) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		TestFiles.putStoredMimetype(zip);
		TestFiles.put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" "
				+ "xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
				+ "<rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/>"
				+ "</rootfiles></container>");
		TestFiles.put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" "
				+ "version=\"2.0\" unique-identifier=\"id\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
				+ "<dc:title>" + title + "</dc:title><dc:identifier id=\"id\">" + RESOURCE + "</dc:identifier>"
				+ "<dc:language>en</dc:language></metadata><manifest>"
				+ "<item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
				+ "<spine><itemref idref=\"c1\"/></spine></package>");
		TestFiles.put(zip, "OEBPS/c1.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>One</title></head>"
				+ "<body><h1>One</h1><p>Some text of the book.</p></body></html>");
		zip.close();
		return bytes.toByteArray();
	}
}
