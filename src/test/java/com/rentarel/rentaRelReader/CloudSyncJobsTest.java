/*
 * Drives the library's cloud jobs end to end and then checks CloudContentAdapter's rules on their
 * own. setUp must run in order: the card is mounted and the EULA accepted, the library folder is
 * looked up, a StoprServer is started over the seed folder, an account is activated, and the one
 * CloudService instance is registered so the app's binds reach it. Each job test writes records,
 * media or thumbnails into the seed folder, starts LibraryActivity and polls the Books provider
 * through row() until the expected state appears. waitFor is the pump: each poll idles the main
 * looper, settles queued work and delivers the app's service starts to the service by hand.
 */
package com.rentarel.rentaRelReader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;

import com.peldevo.cloud.AccessToken;
import com.peldevo.cloud.BookMetadata;
import com.peldevo.cloud.CloudService;
import com.peldevo.cloud.FulfilledBook;
import com.peldevo.cloud.UploadMediaOperation;
import com.rentarel.provider.DLReaderDataCommon;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Callable;

import stopr.StoprServer;

/**
 * The cloud jobs of the library, run from LibraryActivity against the SToPR stand-in on the
 * app's port, with an account activated as AccountActivity does it. The test plays the host:
 * it hands every CloudService start to one running CloudService and idles the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncJobsTest {

	/**
	 * Written into every seeded record and ACSM. calculateFulfilledBookUUID takes it whole, while
	 * the hand-made version-5 UUID uses only its part after "urn:uuid:".
	 */
	private static final String DISTRIBUTOR = "urn:uuid:5e6f7a8b-0000-4000-8000-000000000001";

	/**
	 * Holds the card folder and the server's seed folder, so each test starts with empty storage
	 * and an empty server.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	private File seed;
	/**
	 * Set to null by a test that stops it early, so tearDown does not stop it a second time.
	 */
	private StoprServer server;
	/**
	 * The only CloudService: it answers the binds through the shadow application and gets every
	 * started intent from waitFor.
	 */
	private CloudService service;
	/**
	 * Raised before each delivered start, so every onStartCommand call gets its own id.
	 */
	private int startId;
	/**
	 * The activated user's id with the urn:uuid: prefix removed; tokens are stored under
	 * "urn:uuid:" + user, and seeded records carry the bare form.
	 */
	private String user;
	/**
	 * The library folder: files written here are what the library scans and fulfils.
	 */
	private File library;
	/**
	 * Stays null until startLibrary runs; tearDown winds the activity down only when it was built.
	 */
	private ActivityController<LibraryActivity> controller;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The card is mounted before StorageUtil looks up the library folder below.
		TestHost.mountExternalStorage(tmp.newFolder("card"));
		// Accepting EULA version 1 lets the library start without the privacy dialog;
		// LibraryJobsTest passes 0 to get the dialog back.
		TestHost.acceptEula(1);
		library = new StorageUtil().getDigitalEditionsFolder();
		seed = tmp.newFolder("stopr");
		// The server serves the seed folder: books/ for records, media/ for uploaded or seeded
		// files, thumbnails/ and store/ for fulfilment.
		server = TestHost.startServerOnAppPort(seed, 20000);

		DRMProcessorClient drm = DRMProcessorClient.getInstance();
		// While the fulfilling flag is set the library scans nothing, so it is cleared before any
		// library starts.
		drm.setFulfilling(false);
		// Activation creates the account whose user id every record and token key below is built
		// from.
		drm.activateDevice("reader@example.org", "secret", "ExampleID");
		user = CloudService.removePrefix(drm.getActivationsWithCredentials().get(0).getUserID(),
				CloudService.PREFIX_URN_UUID);

		// The service is created once, and its binder is registered for CloudService's component,
		// so any bindService from the app connects to this instance and not to a fresh one.
		service = Robolectric.buildService(CloudService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, CloudService.class), service.onBind(null));
	}

	@After
	public void tearDown() {
		// The activity is wound down first, then the service, then the server.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		if (service != null) {
			service.onDestroy();
		}
		if (server != null) {
			server.stop();
		}
	}

	// ---- jobs

	@Test
	public void syncWithoutTokenGetsOneBySigningTheChallengeAndStoresIt() throws Exception {
		// The sync starts with no stored token, so the library must obtain one itself.
		assertNull(AccessTokenStore.getToken(app, "urn:uuid:" + user));
		startLibrary();
		// The sync toast only proves the sync finished; the token checks after it show that one
		// was obtained and stored with a secret.
		waitFor("synced toast", () -> toastStartsWith("Synced with the cloud"));
		AccessToken token = AccessTokenStore.getToken(app, "urn:uuid:" + user);
		assertNotNull(token);
		assertNotNull(token.getSecret());
	}

	@Test
	public void tokenTheServerRefusesIsDropped() throws Exception {
		// A token the server does not know; the sync must not keep it.
		AccessTokenStore.addToken(app, "urn:uuid:" + user, "stale", "secret");
		startLibrary();
		// Passes when the stale token is removed or replaced by a new one: either way "stale" is
		// no longer stored.
		waitFor("stale token dropped", () -> {
			AccessToken token = AccessTokenStore.getToken(app, "urn:uuid:" + user);
			return token == null || !"stale".equals(token.getToken());
		});
	}

	@Test
	public void refreshListsCloudBooksAndLinksTheOneOnTheDevice() throws Exception {
		// A record on the server only, with no file on the device.
		String cloudOnly = seedBook("res-1", "Cloud Only", 1000);
		byte[] epub = makeEpub("On Device");
		// Written before the library starts, so the first scan adds a row for it with this file
		// name.
		Files.write(new File(library, "ondevice.epub").toPath(), epub);
		startLibrary();
		// The device book is given the cloud UUID its licence would give it.
		String onDevice = seedBook("res-2", "On Device", 1000);
		// The device row is linked by hand to the second record by writing its cloud UUID and user
		// into the row found by file name.
		ContentValues cv = new ContentValues();
		cv.put("cloud_uuid", onDevice);
		cv.put("cloud_user_id", user);
		app.getContentResolver().update(DLReaderDataCommon.Books.CONTENT_URI, cv, "file_name=?",
				new String[] { "ondevice.epub" });

		// Reset so that the toast waited for comes from this refresh and not from the sync
		// startLibrary ran.
		ShadowToast.reset();
		controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.library_refresh));
		waitFor("synced toast", () -> toastStartsWith("Synced with the cloud"));
		// Status 1 marks a cloud-only row: it takes its title from the record and gets a media URL
		// of the form /books/fulfilled/<uuid>/media/.
		assertEquals("1|Cloud Only|/books/fulfilled/" + cloudOnly + "/media/|urn:uuid:" + user,
				row(cloudOnly, "cloud_status", "dc_title", "cloud_media_url", "cloud_user_id"));
		// Status 2 marks a row that is both on the device and in the cloud; it keeps the file name
		// of the scanned file.
		assertEquals("2|ondevice.epub", row(onDevice, "cloud_status", "file_name"));
		// Both kinds of row must reach the list, and not only the provider.
		waitFor("both rows shown", () -> position(cloudOnly) >= 0 && position(onDevice) >= 0);

		// A newer date on the server updates the row.
		seedBook("res-1", "Renamed", 5000);
		ShadowToast.reset();
		controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.library_refresh));
		waitFor("renamed", () -> "Renamed".equals(row(cloudOnly, "dc_title")));
	}

	@Test
	public void serverDownShowsSyncFailed() throws Exception {
		// The server is stopped and nulled so that tearDown skips it.
		server.stop();
		server = null;
		// With a token already stored, the sync makes its request to the stopped server, and only
		// the failure toast can appear.
		AccessTokenStore.addToken(app, "urn:uuid:" + user, "token", "secret");
		startLibrary();
		waitFor("failed toast", () -> app.getString(R.string.cloud_sync_failed).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void cloudOnlyBookGetsItsThumbnailFromTheServer() throws Exception {
		String uuid = seedBook("res-1", "Cloud Only", 1000);
		ByteArrayOutputStream image = new ByteArrayOutputStream();
		// A 2×3 RGB image encoded as PNG with the JDK's ImageIO, giving known bytes to compare
		// later.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(2, 3, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", image);
		byte[] png = image.toByteArray();
		File thumbnails = new File(seed, "thumbnails");
		thumbnails.mkdirs();
		// The server looks for a cloud book's thumbnail under thumbnails/<uuid>.png.
		Files.write(new File(thumbnails, uuid + ".png").toPath(), png);
		startLibrary();
		// String.valueOf turns both a missing row and a null column into "null", so the wait ends
		// only once a path is stored.
		waitFor("thumbnail", () -> !"null".equals(String.valueOf(row(uuid, "thumbnail_url"))));
		// thumbnail_url holds a local file path, and the file has exactly the bytes the server
		// sent.
		assertArrayEquals(png, Files.readAllBytes(new File(row(uuid, "thumbnail_url")).toPath()));
	}

	@Test
	public void tappingACloudOnlyBookDownloadsAndOpensIt() throws Exception {
		String uuid = seedBook("res-1", "Cloud Only", 1000);
		byte[] epub = makeEpub("Cloud Only");
		seedMedia(uuid, epub);
		startLibrary();
		// The row exists only after the first sync has listed the cloud book.
		waitFor("listed", () -> row(uuid, "cloud_status") != null);

		// The first tap on a cloud-only row downloads the book.
		tap(uuid);
		// After the download: status 2 (now on the device), download status 0 (none running or
		// failed) and has-media 1.
		waitFor("downloaded", () -> "2|0|1".equals(row(uuid, "cloud_status", "cloud_download_status", "cloud_has_media")));
		// file_name is filled in by the download and names the file in the library folder.
		assertArrayEquals(epub, Files.readAllBytes(new File(library, row(uuid, "file_name")).toPath()));

		// The second tap, on the downloaded row, opens the book; peek leaves the intent queued.
		tap(uuid);
		waitFor("reader started", () -> {
			Intent next = shadowOf(controller.get()).peekNextStartedActivity();
			return next != null && ReadActivity.class.getName().equals(next.getComponent().getClassName());
		});
	}

	@Test
	public void failedDownloadIsMarkedAndTriedAgain() throws Exception {
		String uuid = seedBook("res-1", "Cloud Only", 1000);
		startLibrary();
		waitFor("listed", () -> row(uuid, "cloud_status") != null);

		// No media on the server yet: the download fails.
		tap(uuid);
		// Download status 2 marks the failed download.
		waitFor("failed", () -> "2".equals(row(uuid, "cloud_download_status")));
		// Tapping a row whose download failed only clears the mark back to 0.
		tap(uuid);
		waitFor("cleared", () -> "0".equals(row(uuid, "cloud_download_status")));

		byte[] epub = makeEpub("Cloud Only");
		// Once media is on the server, the context menu's download item on the row's content URI
		// completes the download.
		seedMedia(uuid, epub);
		// The row's content URI is rebuilt from its _id, as the library list would pass it.
		controller.get().onContextItemSelected(TestHost.contextItem(LibraryActivity.MENU_ITEM_DOWNLOAD,
				ContentUris.withAppendedId(DLReaderDataCommon.Books.CONTENT_URI, Long.parseLong(row(uuid, "_id")))));
		waitFor("downloaded", () -> "2|1".equals(row(uuid, "cloud_status", "cloud_has_media")));
	}

	@Test
	public void fulfilledBookIsUploadedRecordThenMedia() throws Exception {
		byte[] epub = makeEpub("Bought");
		// The ACSM is put in the library folder, so the library fulfils the book from the server's
		// store on its scan and then syncs it.
		String uuid = putAcsm("res-up", "Bought", epub);
		startLibrary();
		// Status 2 with media 1 shows that both the record and the file reached the server.
		waitFor("uploaded", () -> "2|1".equals(row(uuid, "cloud_status", "cloud_has_media")));
		// The record upload writes books/<uuid>.json, and the media upload writes
		// media/<uuid>.epub.
		assertTrue(new File(seed, "books/" + uuid + ".json").isFile());
		assertArrayEquals(epub, Files.readAllBytes(new File(seed, "media/" + uuid + ".epub").toPath()));
		// The media upload, as every cloud operation, lets go of the service once it has started it
		assertTrue(shadowOf(app).getBoundServiceConnections().stream().noneMatch(c -> c instanceof UploadMediaOperation));
	}

	@Test
	public void bookAlreadyOnTheServerIsNotUploadedAgain() throws Exception {
		byte[] epub = makeEpub("Bought");
		String uuid = putAcsm("res-up", "Bought", epub);
		// The server already holds the record and a media file with other bytes than the book's.
		seedBook("res-up", "Bought", 1000);
		byte[] stored = "the server's copy".getBytes(StandardCharsets.UTF_8);
		seedMedia(uuid, stored);
		startLibrary();
		waitFor("linked", () -> "2|1".equals(row(uuid, "cloud_status", "cloud_has_media")));
		// The server's bytes are unchanged, so the device copy was linked without another upload.
		assertArrayEquals(stored, Files.readAllBytes(new File(seed, "media/" + uuid + ".epub").toPath()));
	}

	@Test
	public void scannedLicensedBookGetsCloudIdsFromItsLicence() throws Exception {
		byte[] epub = makeEpub("Licensed");
		// The ACSM is written outside the library folder and fulfilled directly, so the library
		// finds only the fulfilled book when it scans.
		File acsm = new File(tmp.getRoot(), "licensed.acsm");
		writeAcsm(acsm, "res-lic", "Licensed", epub);
		DRMProcessorClient drm = DRMProcessorClient.getInstance();
		drm.fulfillItem(null, acsm.getPath());
		// Fulfilment is over; clearing the flag lets the library scan.
		drm.setFulfilling(false);
		// The cloud UUID is the RFC 4122 version-5 (SHA-1) UUID of "distributor&resource&user" in the SToPR namespace.
		String uuid = nameUUIDv5("b54ed53c-f53f-4095-bf1b-c8351f1eba62",
				DISTRIBUTOR.substring("urn:uuid:".length()) + "&res-lic&" + user);
		startLibrary();
		// The scan reads the licence of the fulfilled book and stores the cloud ids on its row.
		waitFor("cloud ids", () -> row(uuid, "cloud_uuid") != null);
		// The row carries the full distributor urn, the resource, the bare user id and a file name
		// taken from the title.
		assertEquals(DISTRIBUTOR + "|res-lic|" + user + "|Licensed.epub",
				row(uuid, "distributor_id", "resource_id", "cloud_user_id", "file_name"));
	}

	// ---- rules

	@Test
	public void receiveFulfilledBooksInsertsLinksAndUpdatesOnlyNewerBooks() {
		// The adapter is called directly, without the service or the server.
		CloudContentAdapter adapter = new CloudContentAdapter(app);
		// A local row with status 0 and date 0, and a cloud row with status 2 and date 3000.
		insertRow("local", 0, 0);
		insertRow("older", 2, 3000);
		// Worked case: "new" has no row and is inserted with status 1; "local" gets linked to
		// status 2 and date 100; "older" keeps its row because 2000 is not newer than 3000.
		adapter.receiveFulfilledBooks(Arrays.asList(book("new", 100), book("local", 100), book("older", 2000)));
		// The title of an inserted row comes from the metadata, where book() puts the uuid.
		assertEquals("1|new|urn:uuid:" + user, row("new", "cloud_status", "dc_title", "cloud_user_id"));
		// A linked row takes the record's title and date.
		assertEquals("2|local|100", row("local", "cloud_status", "dc_title", "cloud_date_last_modified"));
		// The older record changes nothing: the title stays "row older" and the date 3000.
		assertEquals("2|row older|3000", row("older", "cloud_status", "dc_title", "cloud_date_last_modified"));
	}

	@Test
	public void uploadResultWithAnotherUUIDUpdatesTheRowOfTheUploadedBook() {
		CloudContentAdapter adapter = new CloudContentAdapter(app);
		insertRow("local", 0, 0);
		// The row found by the uploaded book's UUID "local" takes on the server's UUID
		// "from-server".
		adapter.receiveUploadBookResult("local", book("from-server", 100));
		// The row found by the new UUID has status 2 and the record's date 100, and it keeps its
		// own file name.
		assertEquals("2|local.epub|100", row("from-server", "cloud_status", "file_name", "cloud_date_last_modified"));
	}

	@Test
	public void invalidAccessTokenDropsThatUsersTokenOrAllWithoutUser() {
		CloudContentAdapter adapter = new CloudContentAdapter(app);
		AccessTokenStore.addToken(app, "urn:uuid:a", "ta", "sa");
		AccessTokenStore.addToken(app, "urn:uuid:b", "tb", "sb");
		// A token with user "urn:uuid:a" drops only that user's token.
		adapter.receiveInvalidAccessTokenError(new AccessToken("urn:uuid:a", "ta", "sa", "user"), new Intent());
		assertNull(AccessTokenStore.getToken(app, "urn:uuid:a"));
		assertNotNull(AccessTokenStore.getToken(app, "urn:uuid:b"));
		// A token whose user is null drops every stored token, here b's.
		adapter.receiveInvalidAccessTokenError(new AccessToken(null, "tb", "sb", "user"), new Intent());
		assertNull(AccessTokenStore.getToken(app, "urn:uuid:b"));
	}

	// ---- the host's part

	private void startLibrary() throws Exception {
		// setup() runs create, start and resume.
		controller = Robolectric.buildActivity(LibraryActivity.class).setup();
		// onResume schedules the sync after a short delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	/** Waits (bounded) for done, running the queued RMSDK work and handing every CloudService start to the service. */
	private void waitFor(String what, Callable<Boolean> done) throws Exception {
		// TestHost.waitFor keeps calling this step until done holds or its bound runs out.
		TestHost.waitFor(what, done, () -> {
			// The app's own delays (the refresh posts its sync 50 ms later) pass as real time does.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			// Runs the work the app queued on its executors.
			TestHost.settle(1, 10);
			// The service starts are read off the shadow application and delivered by hand,
			// because nothing else starts CloudService under Robolectric.
			Intent started;
			while ((started = shadowOf(app).getNextStartedService()) != null) {
				// The bind intents (no action) are listed among the started services too.
				if (started.getAction() != null) {
					// The counter is raised before each delivery, so start ids run 1, 2, 3 and so
					// on over the whole test.
					service.onStartCommand(started, 0, ++startId);
				}
			}
		});
	}

	private void tap(String uuid) throws Exception {
		// The row may reach the list only after a refresh, so the tap first waits for it.
		ListView list = (ListView) controller.get().findViewById(R.id.library_list);
		waitFor("list row", () -> position(uuid) >= 0);
		int position = position(uuid);
		// The click passes no view: only the position and the row id are given.
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
	}

	/**
	 * Maps the row's _id to its adapter position, or -1 while the list does not show it. The row
	 * must exist, because parseLong(null) throws.
	 */
	private int position(String uuid) {
		ListView list = (ListView) controller.get().findViewById(R.id.library_list);
		long id = Long.parseLong(row(uuid, "_id"));
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItemId(i) == id) {
				return i;
			}
		}
		return -1;
	}

	private static boolean toastStartsWith(String prefix) {
		// Only the latest toast is checked, so an earlier one does not count once another has
		// replaced it.
		String text = ShadowToast.getTextOfLatestToast();
		return text != null && text.startsWith(prefix);
	}

	// ---- data

	/** The named columns of the row with that cloud UUID joined by '|', or null when there is none. */
	private String row(String uuid, String... columns) {
		// Looked up by cloud_uuid, not by _id, because the tests know books by their cloud UUID.
		Cursor c = app.getContentResolver().query(DLReaderDataCommon.Books.CONTENT_URI, columns,
				"cloud_uuid=?", new String[] { uuid }, null);
		try {
			// Null when no row has this cloud UUID yet; callers poll on this.
			if (!c.moveToFirst()) {
				return null;
			}
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < columns.length; i++) {
				// A NULL column comes back from getString as null and is appended as the text
				// "null".
				sb.append(i > 0 ? "|" : "").append(c.getString(i));
			}
			return sb.toString();
		} finally {
			// Closed in finally, because callers poll this many times.
			c.close();
		}
	}

	/**
	 * A bare row with the given status and date; its title is "row " + uuid and its file name is
	 * uuid + ".epub", so the rule tests can tell which fields the adapter overwrote.
	 */
	private void insertRow(String uuid, int status, long modified) {
		ContentValues cv = new ContentValues();
		cv.put("cloud_uuid", uuid);
		cv.put("cloud_status", status);
		cv.put("cloud_date_last_modified", modified);
		cv.put("dc_title", "row " + uuid);
		cv.put("file_name", uuid + ".epub");
		app.getContentResolver().insert(DLReaderDataCommon.Books.CONTENT_URI, cv);
	}

	/**
	 * A record for the test user; the uuid is also the metadata's first argument, which the rule
	 * tests read back as dc_title.
	 */
	private FulfilledBook book(String uuid, long modified) {
		FulfilledBook book = new FulfilledBook();
		book.setUUID(uuid);
		book.setUserUUID(user);
		book.setDateModified(modified);
		book.setMetadata(new BookMetadata(uuid, null, null, null, null, null, null));
		return book;
	}

	/** RFC 4122 version-5 (SHA-1) name-based UUID, computed here apart from the app's. */
	private static String nameUUIDv5(String namespace, String name) throws Exception {
		// The namespace UUID's 16 bytes, most significant half first, are hashed before the name.
		UUID ns = UUID.fromString(namespace);
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		sha1.update(ByteBuffer.allocate(16).putLong(ns.getMostSignificantBits())
				.putLong(ns.getLeastSignificantBits()).array());
		byte[] hash = sha1.digest(name.getBytes(StandardCharsets.UTF_8));
		// Keeps the low nibble of byte 6 and sets its high nibble to 5, the version.
		hash[6] = (byte) ((hash[6] & 0x0f) | 0x50);
		// Keeps the low six bits of byte 8 and sets its top two bits to 10, the RFC 4122 variant.
		hash[8] = (byte) ((hash[8] & 0x3f) | 0x80);
		// Only the first 16 of SHA-1's 20 bytes form the UUID.
		ByteBuffer bytes = ByteBuffer.wrap(hash, 0, 16);
		return new UUID(bytes.getLong(), bytes.getLong()).toString();
	}

	private String seedBook(String resource, String title, long modified) throws Exception {
		// The UUID comes from the distributor, the resource and the user, so seeding the same
		// resource again rewrites the same record file.
		String uuid = CloudService.calculateFulfilledBookUUID(DISTRIBUTOR, resource, user);
		File books = new File(seed, "books");
		books.mkdirs();
		// The record is JSON with the date under "$date" and an EPUB format.
		String json = String.format("{\"uuid\":\"%s\",\"user_uuid\":\"%s\",\"distributor\":\"%s\",\"resource\":\"%s\","
				+ "\"modified\":{\"$date\":%d},\"metadata\":{\"title\":\"%s\",\"format\":\"application/epub+zip\"}}",
				uuid, user, DISTRIBUTOR, resource, modified, title);
		Files.write(new File(books, uuid + ".json").toPath(), json.getBytes(StandardCharsets.UTF_8));
		return uuid;
	}

	/**
	 * The server's media for a book lives at media/<uuid>.epub.
	 */
	private void seedMedia(String uuid, byte[] bytes) throws Exception {
		File media = new File(seed, "media");
		media.mkdirs();
		Files.write(new File(media, uuid + ".epub").toPath(), bytes);
	}

	/** Puts the book in the server's store and its .acsm in the library; returns its cloud UUID. */
	private String putAcsm(String resource, String title, byte[] epub) throws Exception {
		// Named after the resource inside the library folder, so the library's scan picks it up.
		writeAcsm(new File(library, resource + ".acsm"), resource, title, epub);
		// The same UUID the server will give the fulfilled record.
		return CloudService.calculateFulfilledBookUUID(DISTRIBUTOR, resource, user);
	}

	private void writeAcsm(File acsm, String resource, String title, byte[] epub) throws Exception {
		// The book's bytes go to store/<resource>.epub, from which fulfilment downloads them.
		File store = new File(seed, "store");
		store.mkdirs();
		Files.write(new File(store, resource + ".epub").toPath(), epub);
		// The fulfilment URL and the src both point at the running server's port.
		String base = "http://127.0.0.1:" + server.getPort();
		Files.write(acsm.toPath(), TestFiles.acsm(false, DISTRIBUTOR, base + "/fulfillment", resource, "<src>" + base
				+ "/store/" + resource + ".epub</src><metadata><dc:title>" + title + "</dc:title></metadata>")
				.getBytes(StandardCharsets.UTF_8));
	}

	private static byte[] makeEpub(String title) throws Exception {
		// A one-chapter EPUB whose title also appears in its text.
		return TestFiles.epub(title, "One", "<p>" + title + " text.</p>");
	}
}
