/*
 * Drives the app's account, fulfilment and store jobs on Robolectric against temporary storage and
 * loopback HTTP servers. setUp mounts a temporary folder as the card and builds a store folder
 * holding an index page, a plain text file and an EPUB copied from the app's assets. Each test
 * then starts StoprServer or a JDK HttpServer with scripted answers, opens the activities and
 * polls with TestHost.waitFor while background work finishes. Activation lives in the
 * DRMProcessorClient singleton and in files on the card, so tearDown deletes those files, resets
 * process state and undoes any AsyncTask executor override. The helpers read results back from the
 * spinner's cursor, the books content provider and the latest alert dialog.
 */
package com.rentarel.rentaRelReader;

import static com.rentarel.rentaRelReader.TestHost.contextItem;
import static com.rentarel.rentaRelReader.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.AsyncTaskLoader;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.rentarel.provider.DLReaderDataCommon;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stopr.StoprServer;

/**
 * Account, DRM and web store jobs, each driven from the activity a user starts it in:
 * AccountActivity (auth providers, activate, deactivate), LibraryActivity (ACSM fulfilment, join
 * accounts) and WebStoreActivity (store page, downloads). Books and .acsm files come from the
 * SToPR stand-in's /store/ folder on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	/**
	 * Each test gets its own card and store folder, and JUnit deletes both after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Context context;
	private File card;
	private File storeFolder;
	/**
	 * server serves the store folder; flakyServer is a JDK HttpServer with scripted answers.
	 * tearDown stops whichever of the two a test started.
	 */
	private StoprServer server;
	private HttpServer flakyServer;
	/** The app's AsyncTask work while holdAsyncTasks is in force, until runHeldTasks runs it. */
	private final List<Runnable> heldTasks = Collections.synchronizedList(new ArrayList<Runnable>());

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// The books folder "Digital Editions" and the DRM folder are both looked up under this
		// card folder later on.
		card = TestHost.mountExternalStorage(tmp.newFolder("card"));
		TestHost.acceptEula(1);
		TestHost.resetProcessState(true);
		// Robolectric's spinner otherwise reports a selection at once, with no view, which a device never does.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");

		// Files sit under store/, so storeUrl(name) maps to store/name on the server.
		storeFolder = tmp.newFolder("stopr");
		File store = new File(storeFolder, "store");
		store.mkdirs();
		// The index page links to a book and to an .acsm; notabook.txt is there for tests that
		// need a download that is not a book.
		write(new File(store, "index.html"), "<a href=\"book.epub\">Book</a> <a href=\"book.acsm\">Buy</a>");
		write(new File(store, "notabook.txt"), "Only plain text.");
		// The app's bundled user guide is copied in, so the store serves a real EPUB.
		try (InputStream epub = context.getAssets().open("guide/user_guide.epub")) {
			Files.copy(epub, new File(store, "book.epub").toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	@After
	public void tearDown() throws IOException {
		System.clearProperty("robolectric.useRealSpinnerSelection");
		// Passing null restores the default executor after holdAsyncTasks.
		ShadowPausedAsyncTask.overrideExecutor(null);
		// The DRM client and the executors outlive the test: leave them not activated and running.
		File drmStore = new File(card, ".adobe-digital-editions");
		// listFiles gives null when the folder was never created, in which case an empty array is
		// looped over instead.
		for (File file : drmStore.listFiles() == null ? new File[0] : drmStore.listFiles()) {
			Files.delete(file.toPath());
		}
		TestHost.resetProcessState(true);
		if (server != null) {
			server.stop();
		}
		if (flakyServer != null) {
			flakyServer.stop(0);
		}
	}

	// ---- auth providers ----

	@Test
	public void serverProviderListReplacesTheTableAndTheDefaultIsAdded() throws Exception {
		// Each line is tab-separated, with the method first and the display name second; the
		// second line carries a third column.
		write(new File(storeFolder, "store/authproviders.txt"), "ExampleID\tExample ID\nShopID\tBook Shop\tshop\n");
		startServerOnAppPort();
		addVendor("OldID", "Old Vendor");

		AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
		waitForWebserviceLoader(account);

		// "Old Vendor" must be gone, because the server's list replaces the table, and "ReaderID"
		// is added to it. The rows come back ordered by display name.
		waitFor("provider rows", () -> spinnerRows(account).equals(List.of("Book Shop", "Example ID", "ReaderID")));
	}

	@Test
	public void providerRowsStayWhenTheServerDoesNotAnswer() throws Exception {
		// With no server started, the loader gets no answer, so the existing row stays and
		// "ReaderID" is added beside it.
		addVendor("OldID", "Old Vendor");

		AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
		waitForWebserviceLoader(account);

		waitFor("provider rows", () -> spinnerRows(account).equals(List.of("Old Vendor", "ReaderID")));
	}

	// ---- activate ----

	@Test
	public void blankPasswordActivatesNothing() throws Exception {
		AccountActivity account = startAccount();
		((EditText) account.findViewById(R.id.account_edittext_username)).setText("alice");

		// A username is set but the password is left blank.
		account.findViewById(R.id.account_button_activation).performClick();
		// Runs the main looper and the SDK executor, so the alert is showing before it is read.
		settle();

		assertEquals(context.getString(R.string.blank_username_or_pw), latestAlertMessage());
		assertFalse(DRMProcessorClient.getInstance().isDeviceActivated());
		assertEquals(R.id.device_not_activated_layout, currentAccountView(account));
	}

	@Test
	public void goodCredentialsActivateAndSurviveARestart() throws Exception {
		AccountActivity account = startAccount();
		((EditText) account.findViewById(R.id.account_edittext_username)).setText("alice");
		((EditText) account.findViewById(R.id.account_edittext_password)).setText("secret");

		account.findViewById(R.id.account_button_activation).performClick();
		waitFor("activated view", () -> currentAccountView(account) == R.id.device_activated_layout);

		assertEquals("alice", text(account, R.id.username_display_field));
		assertEquals("ReaderID", text(account, R.id.vendorid_display_field));
		// A restart: the app's state is read again from the device.
		AccountActivity restarted = startAccount();
		assertEquals(R.id.device_activated_layout, currentAccountView(restarted));
		assertEquals("alice", text(restarted, R.id.username_display_field));
	}

	@Test
	public void theChosenProviderRowsMethodIsUsedForActivation() throws Exception {
		addVendor("ShopID", "Book Shop");
		AccountActivity account = startAccount();
		// Two rows: "Book Shop" and the default "ReaderID".
		waitFor("provider rows", () -> spinnerRows(account).size() == 2);
		Spinner spinner = (Spinner) account.findViewById(R.id.account_spinner_authprovider);
		// The row is chosen by the index of its display name, because the rows follow the cursor's
		// order.
		spinner.setSelection(spinnerRows(account).indexOf("Book Shop"));
		// With the real spinner selection set in setUp, the selected view exists only after
		// layout, so this wait confirms the chosen row is the one shown.
		waitFor("laid out", () -> spinner.getSelectedView() != null
				&& "Book Shop".equals(((TextView) spinner.getSelectedView()).getText().toString()));
		((EditText) account.findViewById(R.id.account_edittext_username)).setText("bob");
		((EditText) account.findViewById(R.id.account_edittext_password)).setText("pw");

		account.findViewById(R.id.account_button_activation).performClick();
		waitFor("activated view", () -> currentAccountView(account) == R.id.device_activated_layout);

		// The field shows the row's method, not its display name.
		assertEquals("ShopID", text(account, R.id.vendorid_display_field));
	}

	// ---- deactivate ----

	@Test
	public void deactivationClearsCloudRowsAndTokens() throws Exception {
		activate("alice");
		ContentResolver resolver = context.getContentResolver();
		// The three rows have no file with cloud status 1, a file with status 2, and a file with
		// status 0. After deactivation the first row should be deleted, the second reset to status
		// 0 with no modified date, and the third left as it is.
		Uri cloudOnly = addBook("Cloud only", null, 1);
		Uri inCloud = addBook("In cloud", "local.epub", 2);
		Uri local = addBook("Local", "other.epub", 0);
		AccessTokenStore.addToken(context, "alice-id", "token", "secret");
		AccountActivity account = startAccount();
		assertEquals(R.id.device_activated_layout, currentAccountView(account));

		account.findViewById(R.id.account_button_deactivation).performClick();
		// Deactivation first asks for confirmation, and only the positive button goes on to
		// deactivate.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.deactivate_warning), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("not-activated view", () -> currentAccountView(account) == R.id.device_not_activated_layout);

		assertFalse(DRMProcessorClient.getInstance().isDeviceActivated());
		assertNull(row(cloudOnly));
		assertEquals(Integer.valueOf(0), row(inCloud).getAsInteger("cloud_status"));
		assertNull(row(inCloud).get("cloud_date_last_modified"));
		assertNotNull(row(local));
		assertNull(AccessTokenStore.getToken(context, "alice-id"));
	}

	@Test
	public void aFailedDeactivationShowsItsErrorAndKeepsTheAccount() throws Exception {
		activate("alice");
		Uri inCloud = addBook("In cloud", "local.epub", 2);
		AccessTokenStore.addToken(context, "alice-id", "token", "secret");
		AccountActivity account = startAccount();

		// The SDK reports a deactivation it could not complete, and the device stays activated
		account.deactivationFinished(Set.of("E_ADEPT_NETWORK http://127.0.0.1:9/deactivate"));
		settle();

		assertEquals(context.getString(R.string.ADEPT_NETWORK, "http://127.0.0.1:9/deactivate"), latestAlertMessage());
		assertEquals(R.id.device_activated_layout, currentAccountView(account));
		// A failed deactivation keeps the cloud status of 2 and the token that a successful one
		// would clear.
		assertEquals(Integer.valueOf(2), row(inCloud).getAsInteger("cloud_status"));
		assertNotNull(AccessTokenStore.getToken(context, "alice-id"));
	}

	// ---- ACSM fulfilment ----

	@Test
	public void acsmIsFulfilledOnScan() throws Exception {
		// The server is started before writeAcsm, so the .acsm's URLs carry its port.
		startServer();
		activate("alice");
		File acsm = writeAcsm("bought.acsm", "book.epub");

		// No menu action is used here: starting the library finds the .acsm in the books folder
		// and fulfils it, since the device is already activated.
		Robolectric.buildActivity(LibraryActivity.class).setup();
		waitFor("fulfilled row", () -> fulfilledRow() != null);

		ContentValues row = fulfilledRow();
		assertFalse(acsm.exists());
		// file_name is relative to the "Digital Editions" folder.
		assertTrue(new File(new File(card, "Digital Editions"), row.getAsString("file_name")).isFile());
		assertEquals("application/epub+zip", row.getAsString("dc_format"));
		// These values are the ones writeAcsm put into the .acsm.
		assertEquals("shop.example", row.getAsString("distributor_id"));
		assertEquals("urn:uuid:resource-1", row.getAsString("resource_id"));
		assertNotNull(row.getAsString("cloud_uuid"));
	}

	@Test
	public void acsmIsFulfilledFromTheDownloadMenuItem() throws Exception {
		startServer();
		File acsm = writeAcsm("bought.acsm", "book.epub");
		LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
		// onlyRow asserts that the library's scan made exactly one row, the .acsm itself.
		Uri acsmRow = onlyRow();
		// Activation comes after the library has started, so its scan cannot fulfil the .acsm and
		// the menu item has to.
		activate("alice");

		library.onContextItemSelected(contextItem(LibraryActivity.MENU_ITEM_DOWNLOAD, acsmRow));
		waitFor("fulfilled row", () -> fulfilledRow() != null);

		assertFalse(acsm.exists());
		// Fulfilment updates the .acsm's own row instead of inserting a new one.
		assertEquals(acsmRow, ContentUris.withAppendedId(DLReaderDataCommon.Books.CONTENT_URI,
				fulfilledRow().getAsLong("_id")));
	}

	@Test
	public void downloadMenuItemAsksForActivationOnANotActivatedDevice() throws Exception {
		writeAcsm("bought.acsm", "book.epub");
		LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();

		// No server is running and the device is not activated, so the menu item stops at the
		// activation prompt.
		library.onContextItemSelected(contextItem(LibraryActivity.MENU_ITEM_DOWNLOAD, onlyRow()));
		settle();

		assertEquals(context.getString(R.string.activation_prompt), latestAlertMessage());
	}

	@Test
	public void downloadMenuItemOfflineShowsNoNetwork() throws Exception {
		activate("alice");
		// The device is activated but has no active network when the menu item is used.
		goOffline();
		writeAcsm("bought.acsm", "book.epub");
		LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();

		library.onContextItemSelected(contextItem(LibraryActivity.MENU_ITEM_DOWNLOAD, onlyRow()));
		settle();

		assertEquals(context.getString(R.string.no_network_access), latestAlertMessage());
	}

	@Test
	public void acsmNamingANonBookShowsDocumentTypeUnknown() throws Exception {
		startServer();
		// The .acsm's src points to the text file, so the fulfilled download is not a book.
		File acsm = writeAcsm("bought.acsm", "notabook.txt");
		LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
		Uri acsmRow = onlyRow();
		activate("alice");

		library.onContextItemSelected(contextItem(LibraryActivity.MENU_ITEM_DOWNLOAD, acsmRow));
		// startsWith, because the shown message may go on after the string.
		waitFor("error shown", () -> latestAlertMessage() != null
				&& latestAlertMessage().startsWith(context.getString(R.string.ADEPT_DOCUMENT_TYPE_UNKNOWN)));

		// After the failure the .acsm file stays and its row keeps fulfillment_status 1.
		assertTrue(acsm.exists());
		assertEquals(Integer.valueOf(1), row(acsmRow).getAsInteger("fulfillment_status"));
	}

	// ---- join accounts ----

	@Test
	public void openingABookOfAnotherUserOffersToJoinAccounts() throws Exception {
		startServer();
		activate("alice");
		// Alice's user ID is read now, before bob's activation changes the device's activation.
		String aliceID = DRMProcessorClient.getInstance().getActivationsWithCredentials().get(0).getUserID();
		writeAcsm("bought.acsm", "book.epub");
		LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
		waitFor("fulfilled row", () -> fulfilledRow() != null);
		// After bob activates, the fulfilled book belongs to another user of the device.
		activate("bob");

		ListView list = (ListView) library.findViewById(R.id.library_list);
		// Clicks list position 0, passing the fulfilled row's ID as the item ID.
		list.performItemClick(null, 0, fulfilledRow().getAsLong("_id"));
		waitFor("join prompt", () -> context.getString(R.string.account_join_prompt).equals(latestAlertMessage()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();

		// The positive button opens a VIEW intent to /JoinAccounts on the same loopback server,
		// with alice's user ID as the join parameter.
		Intent join = shadowOf(library).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, join.getAction());
		Uri uri = join.getData();
		assertEquals("127.0.0.1:" + server.getPort(), uri.getEncodedAuthority());
		assertEquals("/JoinAccounts", uri.getPath());
		assertEquals(aliceID, uri.getQueryParameter("join"));

		// A copy under another name, opened from another app, lands in the library folder as
		// <uuid>.epub and still carries alice's licence.
		File copy = tmp.newFile("Bought Book.epub");
		Files.copy(new File(new File(card, "Digital Editions"), fulfilledRow().getAsString("file_name")).toPath(),
				copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// The copy comes in as a file URI through onNewIntent, the way another app would hand it
		// over.
		library.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(copy)));
		waitFor("join prompt for the copy", () -> context.getString(R.string.account_join_prompt).equals(latestAlertMessage()));
	}

	// ---- web store ----

	@Test
	public void storePageLoadsRefreshesAndReturnsToTheLibrary() throws Exception {
		// No URL extra is given, so the store loads its own page, R.string.webstore_link.
		WebStoreActivity store = Robolectric.buildActivity(WebStoreActivity.class, storeIntent(null)).setup().get();
		WebView web = webView(store);
		waitFor("store page", () -> context.getString(R.string.webstore_link).equals(shadowOf(web).getLastLoadedUrl()));

		shadowOf(store).clickMenuItem(R.id.web_refresh);
		// Refresh reloads the current page instead of loading a new one, which Robolectric counts
		// as one reload.
		assertEquals(1, shadowOf(web).getReloadInvocations());

		shadowOf(store).clickMenuItem(R.id.web_library);
		// The library item starts LibraryActivity and finishes the store.
		assertEquals(LibraryActivity.class.getName(), shadowOf(store).getNextStartedActivity().getComponent().getClassName());
		assertTrue(store.isFinishing());
	}

	@Test
	public void storeOfflineOffersRefreshAndCancel() throws Exception {
		// The current network info is kept so the test can go back online later.
		NetworkInfo online = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		goOffline();
		WebStoreActivity store = Robolectric.buildActivity(WebStoreActivity.class, storeIntent(null)).setup().get();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.no_network_access), shadowOf(dialog).getMessage().toString());
		assertEquals(context.getString(R.string.refresh), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals(context.getString(R.string.cancel), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

		// Back online, the dialog's Refresh loads the store page the offline start never loaded
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(online);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("store page", () -> context.getString(R.string.webstore_link).equals(shadowOf(webView(store)).getLastLoadedUrl()));
	}

	@Test
	public void bookLinkOnTheStorePageIsDownloadedAndOpened() throws Exception {
		startServer();
		WebStoreActivity store = Robolectric.buildActivity(WebStoreActivity.class, storeIntent(null)).setup().get();

		// followLink acts as the user following the link; the download runs in the background, so
		// the next call polls.
		followLink(store, storeUrl("book.epub"));
		Intent handOver = waitForStarted(store);

		// The downloaded file keeps the link's file name and lands in the books folder.
		File book = new File(new File(card, "Digital Editions"), "book.epub");
		assertEquals(Uri.fromFile(book), handOver.getData());
		assertTrue(book.isFile());
		// Given that intent, the library adds the book and opens ReadActivity with the new row's
		// URI in the "uri" extra.
		LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class, handOver).setup().get();
		Intent read = waitForStarted(library);
		assertEquals(ReadActivity.class.getName(), read.getComponent().getClassName());
		assertEquals("book.epub", row(read.getParcelableExtra("uri")).getAsString("file_name"));
	}

	@Test
	public void externalAcsmLinkIsDownloadedAndFulfilled() throws Exception {
		startServer();
		activate("alice");
		writeAcsm("bought.acsm", "book.epub");
		// This path in the books folder is checked at the end: after fulfilment nothing may remain
		// there. The .acsm itself is moved so that it is only reachable through its URL.
		File acsm = new File(new File(card, "Digital Editions"), "bought.acsm");
		File served = new File(storeFolder, "store/bought.acsm");
		Files.move(acsm.toPath(), served.toPath());
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl("bought.acsm")));
		// For an http link, LibraryActivity starts WebStoreActivity and does not fetch the link
		// itself.
		LibraryActivity first = Robolectric.buildActivity(LibraryActivity.class, link).setup().get();
		Intent toStore = shadowOf(first).getNextStartedActivity();
		assertEquals(WebStoreActivity.class.getName(), toStore.getComponent().getClassName());

		WebStoreActivity store = Robolectric.buildActivity(WebStoreActivity.class, toStore).setup().get();
		Intent handOver = waitForStarted(store);
		Robolectric.buildActivity(LibraryActivity.class, handOver).setup();
		waitFor("fulfilled row", () -> fulfilledRow() != null);

		assertFalse(acsm.exists());
		assertEquals("application/epub+zip", fulfilledRow().getAsString("dc_format"));
	}

	@Test
	public void theStoreUsesNoNetworkAndNoWebViewOffTheirThreads() throws Exception {
		AtomicInteger requests = new AtomicInteger();
		// laterStatus 200 means every request gets the PDF, and requests counts how many reached
		// the server.
		String book = startPdfServer(requests, 200) + "/tides.pdf";
		// From here on, AsyncTask work waits in heldTasks.
		holdAsyncTasks();

		// Started with no extras, the store loads its own page, on the UI thread once the load task is done
		WebStoreActivity store = Robolectric.buildActivity(WebStoreActivity.class,
				new Intent(context, WebStoreActivity.class)).setup().get();
		// Running the load task alone loads nothing; the page loads only once the main looper runs
		// what the task posted.
		runHeldTasks();
		assertNull(shadowOf(webView(store)).getLastLoadedUrl());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(context.getString(R.string.webstore_link), shadowOf(webView(store)).getLastLoadedUrl());

		// A finished page, an external link and one handed to a running store: the UI thread asks for none of their types
		followLink(store, book);
		Intent external = storeIntent(book).putExtra(WebStoreActivity.IS_EXTERNAL, true);
		WebStoreActivity opened = Robolectric.buildActivity(WebStoreActivity.class, external).setup().get();
		WebStoreActivity running = Robolectric.buildActivity(WebStoreActivity.class, storeIntent(null)).setup().get();
		// A running store is given an empty intent and then the external one.
		running.onNewIntent(new Intent());
		running.onNewIntent(external);
		// Zero requests shows the type lookups have not run on the UI thread, since any lookup
		// would reach the PDF server.
		assertEquals(0, requests.get());

		// Asked in the background, each is a book: downloaded and handed to the library
		runAllHeldTasks();
		// Each of the three stores must have handed an existing downloaded file to the library.
		for (WebStoreActivity each : List.of(store, opened, running)) {
			Intent handOver = shadowOf(each).getNextStartedActivity();
			assertEquals(LibraryActivity.class.getName(), handOver.getComponent().getClassName());
			assertTrue(new File(handOver.getData().getPath()).isFile());
		}
	}

	@Test
	public void nonBookLinkIsLeftAlone() throws Exception {
		startServer();
		// Holding the tasks lets the test choose when the type lookup runs.
		holdAsyncTasks();
		WebStoreActivity store = Robolectric.buildActivity(WebStoreActivity.class, storeIntent(null)).setup().get();

		followLink(store, storeUrl("index.html"));
		runAllHeldTasks();

		// No book type is found for the index page, so downloadFile stays null and no activity is
		// started.
		assertNull(store.downloadFile);
		assertNull(shadowOf(store).getNextStartedActivity());
		assertFalse(store.isFinishing());
	}

	@Test
	public void failedDownloadShowsStreamError() throws Exception {
		// Answers the first request with a book and every later one with an error.
		String base = startPdfServer(new AtomicInteger(), 500);
		WebStoreActivity store = Robolectric.buildActivity(WebStoreActivity.class, storeIntent(null)).setup().get();

		// The type lookup is the first request and sees a PDF, so the download that follows gets
		// the 500.
		followLink(store, base + "/gone.pdf");
		waitFor("error shown", () -> context.getString(R.string.STREAM_ERROR).equals(latestAlertMessage()));

		assertNull(shadowOf(store).getNextStartedActivity());
	}

	// ---- rules ----

	@Test
	public void getExtensionPrefersTheContentTypeThenThePath() throws Exception {
		// Port 0 binds a free port. The handler sends the query back as the Content-Type, with %2B
		// turned into +, sends text/plain when there is no query, and answers 404 for a path
		// containing "missing".
		flakyServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		flakyServer.createContext("/", ex -> {
			String query = ex.getRequestURI().getQuery();
			byte[] body = "x".getBytes(StandardCharsets.US_ASCII);
			ex.getResponseHeaders().set("Content-Type", query == null ? "text/plain" : query.replace("%2B", "+"));
			ex.sendResponseHeaders(ex.getRequestURI().getPath().contains("missing") ? 404 : 200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		flakyServer.start();
		String base = "http://127.0.0.1:" + flakyServer.getAddress().getPort();

		// The content type wins over the path: "/a.pdf" served as EPUB gives ".epub", and both
		// adept types give ".acsm". Under text/plain the path's extension decides, so ".txt" gives
		// null. A 404 gives null even for a .epub path, and so does text that is not a URL.
		assertEquals(".acsm", WebStoreActivity.getExtension(base + "/buy.html?application/vnd.adobe.adept+xml"));
		assertEquals(".acsm", WebStoreActivity.getExtension(base + "/buy?application/vnd.adobe.adept"));
		assertEquals(".epub", WebStoreActivity.getExtension(base + "/a.pdf?application/epub%2Bzip"));
		assertEquals(".pdf", WebStoreActivity.getExtension(base + "/get?application/pdf"));
		assertEquals(".pdf", WebStoreActivity.getExtension(base + "/files/a.pdf"));
		assertEquals(".epub", WebStoreActivity.getExtension(base + "/files/a.epub"));
		assertNull(WebStoreActivity.getExtension(base + "/files/a.txt"));
		assertNull(WebStoreActivity.getExtension(base + "/missing.epub"));
		assertNull(WebStoreActivity.getExtension("not a url"));
	}

	@Test
	public void theChosenProviderIsKeptWhenTheScreenIsRecreated() throws Exception {
		addVendor("ShopID", "Book Shop");
		// The controller is kept so that the same activity can be recreated later.
		org.robolectric.android.controller.ActivityController<AccountActivity> controller =
				Robolectric.buildActivity(AccountActivity.class).setup();
		waitFor("provider rows", () -> spinnerRows(controller.get()).size() == 2);
		((Spinner) controller.get().findViewById(R.id.account_spinner_authprovider)).setSelection(0);
		// Idling for 100 ms lets the spinner report its selection before the screen is recreated.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

		controller.recreate();
		AccountActivity account = controller.get();
		waitFor("provider rows", () -> spinnerRows(account).size() == 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

		Spinner spinner = (Spinner) account.findViewById(R.id.account_spinner_authprovider);
		// Each row's view carries its method as its tag, so the tag shows which provider survived
		// the recreate.
		assertEquals("ShopID", spinner.getSelectedView().getTag());
	}

	/** The edit box for a provider of the user's own: its name is used and added to the saved list. */
	@Test
	public void aTypedProviderIsUsedAndRememberedAfterActivation() throws Exception {
		AccountActivity account = startAccount();
		EditText typed = (EditText) account.findViewById(R.id.account_edittext_authprovider);
		// The edit box is made visible directly, as if the user had opened it.
		typed.setVisibility(View.VISIBLE);
		typed.setText("MyShop");
		((EditText) account.findViewById(R.id.account_edittext_username)).setText("carol");
		((EditText) account.findViewById(R.id.account_edittext_password)).setText("pw");

		account.findViewById(R.id.account_button_activation).performClick();
		waitFor("activated view", () -> currentAccountView(account) == R.id.device_activated_layout);

		assertEquals("MyShop", text(account, R.id.vendorid_display_field));
		// The saved list holds method names separated by ';', with the default first and the typed
		// name after it.
		assertEquals("ReaderID;MyShop", AccountActivity.viewerPreferences.getString(AccountActivity.AUTHPROVIDERS, null));
	}

	// ---- helpers ----

	/** Starts the account screen and lets its provider rows load and lay out. */
	private AccountActivity startAccount() throws Exception {
		AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
		// The "ReaderID" row shows the loader has delivered; the idle then lets the spinner lay
		// out.
		waitFor("provider rows", () -> spinnerRows(account).contains("ReaderID"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return account;
	}

	private void activate(String username) throws Exception {
		// The activation runs on the SDK operation executor, as the app's own calls do. Waiting up
		// to 10 seconds on its future ensures it has finished before the test goes on.
		DLReaderApplication.submitRMSDKOperation(
				() -> DRMProcessorClient.getInstance().activateDevice(username, "pw", "ReaderID")).get(10, TimeUnit.SECONDS);
	}

	private void goOffline() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the app sees the device as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	private void startServer() throws IOException {
		server = StoprServer.start(0, storeFolder);
	}

	/** R.string.auth_service_info_url names port 8765; another run may hold it for a moment. */
	private void startServerOnAppPort() throws Exception {
		server = TestHost.startServerOnAppPort(storeFolder, 10000);
	}

	/**
	 * Starts flakyServer answering every path with a one-line PDF, counting the requests: the first
	 * with 200, later ones with laterStatus. Returns its base URL.
	 */
	private String startPdfServer(AtomicInteger requests, int laterStatus) throws IOException {
		flakyServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		flakyServer.createContext("/", ex -> {
			byte[] body = "%PDF-1.4".getBytes(StandardCharsets.US_ASCII);
			ex.getResponseHeaders().set("Content-Type", "application/pdf");
			// Every request is counted, and only the first one is answered with 200.
			ex.sendResponseHeaders(requests.getAndIncrement() == 0 ? 200 : laterStatus, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		flakyServer.start();
		return "http://127.0.0.1:" + flakyServer.getAddress().getPort();
	}

	private String storeUrl(String name) {
		// Needs startServer first; server is null before that.
		return "http://127.0.0.1:" + server.getPort() + "/store/" + name;
	}

	/** An .acsm in the books folder whose book is the store file named src. */
	private File writeAcsm(String name, String src) throws IOException {
		// With no server running, "9" is written as the port in the .acsm's URLs.
		String port = server == null ? "9" : String.valueOf(server.getPort());
		File acsm = new File(new File(card, "Digital Editions"), name);
		acsm.getParentFile().mkdirs();
		write(acsm, TestFiles.acsm(true, "shop.example", "http://127.0.0.1:" + port + "/fulfillment", "urn:uuid:resource-1",
				"<src>http://127.0.0.1:" + port + "/store/" + src + "</src><metadata><dc:title>Bought Book</dc:title></metadata>"));
		return acsm;
	}

	private static Intent storeIntent(String url) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebStoreActivity.class);
		// A null URL extra makes the store load its own page, as the store-page tests show.
		intent.putExtra(WebStoreActivity.STORE_URL, url);
		return intent;
	}

	private static WebView webView(WebStoreActivity store) {
		// The WebView is the first child of the container layout.
		return (WebView) ((LinearLayout) store.findViewById(R.id.container)).getChildAt(0);
	}

	/** What the WebView does when the user follows a link: load it and report the finished page. */
	private static void followLink(WebStoreActivity store, String url) throws Exception {
		WebView web = webView(store);
		web.loadUrl(url);
		// The shadow WebView only records the URL, so the test calls the client's onPageFinished
		// itself, which is where the store checks the page.
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
	}

	/** From now on the app's AsyncTask work waits in heldTasks instead of running. */
	private void holdAsyncTasks() {
		// The executor override passes each task's work to heldTasks.add instead of running it.
		ShadowPausedAsyncTask.overrideExecutor(heldTasks::add);
	}

	/** Runs the held AsyncTask work on a worker thread, as the executor would; what it posts waits on the main looper. */
	private void runHeldTasks() throws Exception {
		List<Runnable> batch;
		// The batch is copied and the list cleared under its lock, so work queued while the batch
		// runs waits for the next round.
		synchronized (heldTasks) {
			batch = new ArrayList<Runnable>(heldTasks);
			heldTasks.clear();
		}
		// The batch runs off the main thread, as an executor would run it, so what it posts stays
		// queued on the main looper until that is idled.
		Thread worker = new Thread(() -> batch.forEach(Runnable::run));
		worker.start();
		// Waits at most 30 seconds, then fails if the batch is still running.
		worker.join(30000);
		assertFalse("held tasks still running", worker.isAlive());
	}

	/** Runs the held AsyncTask work and what it posts on the main looper, until none is held. */
	private void runAllHeldTasks() throws Exception {
		while (!heldTasks.isEmpty()) {
			runHeldTasks();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static Intent waitForStarted(Activity activity) throws Exception {
		Intent[] started = new Intent[1];
		// getNextStartedActivity consumes the intent it returns, so the one-element array keeps it
		// out of the lambda.
		waitFor("started activity", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return started[0];
	}

	private static int currentAccountView(AccountActivity account) {
		return ((ViewSwitcher) account.findViewById(R.id.account_viewswitcher)).getCurrentView().getId();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String latestAlertMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no dialog exists, when it has been dismissed, or when it has no message.
		if (dialog == null || !dialog.isShowing() || shadowOf(dialog).getMessage() == null) {
			return null;
		}
		return shadowOf(dialog).getMessage().toString();
	}

	private static List<String> spinnerRows(AccountActivity account) {
		List<String> rows = new ArrayList<String>();
		// Reads the adapter's current cursor; before the loader delivers, the cursor is null and
		// the list stays empty.
		Cursor cursor = ((android.support.v4.widget.SimpleCursorAdapter)
				((Spinner) account.findViewById(R.id.account_spinner_authprovider)).getAdapter()).getCursor();
		if (cursor != null && cursor.moveToFirst()) {
			do {
				rows.add(cursor.getString(cursor.getColumnIndex("display_name")));
			} while (cursor.moveToNext());
		}
		return rows;
	}

	/**
	 * Waits (bounded) until the provider list loader has delivered. Its result is delivered on the main
	 * looper, which this thread runs meanwhile: a helper thread does the loader's own wait.
	 */
	private static void waitForWebserviceLoader(AccountActivity account) throws Exception {
		// waitForLoader blocks until loader 1 delivers, so it runs on a daemon thread that cannot
		// hold the JVM open.
		Thread waiter = new Thread(((AsyncTaskLoader<?>) account.getSupportLoaderManager().getLoader(1))::waitForLoader);
		waiter.setDaemon(true);
		waiter.start();
		waitFor("provider list loaded", () -> !waiter.isAlive());
	}

	private void addVendor(String method, String displayName) {
		ContentValues values = new ContentValues();
		values.put("method", method);
		values.put("display_name", displayName);
		context.getContentResolver().insert(DLReaderDataCommon.VendorIDs.CONTENT_URI, values);
	}

	private Uri addBook(String title, String fileName, int cloudStatus) {
		ContentValues values = new ContentValues();
		values.put("dc_title", title);
		values.put("file_name", fileName);
		values.put("cloud_status", cloudStatus);
		values.put("cloud_date_last_modified", 1000L);
		return context.getContentResolver().insert(DLReaderDataCommon.Books.CONTENT_URI, values);
	}

	private ContentValues row(Uri uri) {
		try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
			// Null when the row no longer exists, for example after deactivation deleted it.
			if (!cursor.moveToFirst()) {
				return null;
			}
			ContentValues values = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(cursor, values);
			return values;
		}
	}

	private Uri onlyRow() {
		try (Cursor cursor = context.getContentResolver().query(DLReaderDataCommon.Books.CONTENT_URI,
				new String[] { "_id" }, null, null, null)) {
			// Fails unless there is exactly one book row.
			assertEquals(1, cursor.getCount());
			cursor.moveToFirst();
			return ContentUris.withAppendedId(DLReaderDataCommon.Books.CONTENT_URI, cursor.getLong(0));
		}
	}

	/** The row the .acsm became once fulfilled: a book file and fulfillment_status 0. */
	private ContentValues fulfilledRow() {
		try (Cursor cursor = context.getContentResolver().query(DLReaderDataCommon.Books.CONTENT_URI, null,
				"fulfillment_status=? AND file_name LIKE ?", new String[] { "0", "%.epub" }, null)) {
			if (!cursor.moveToFirst()) {
				return null;
			}
			ContentValues values = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(cursor, values);
			return values;
		}
	}

	/** Runs what the main looper and the SDK executor have queued. */
	private static void settle() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		TestHost.settle(1, 10);
	}

	private static void write(File file, String text) throws IOException {
		// Writes the text as UTF-8, replacing any earlier content.
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
