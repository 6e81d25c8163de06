/*
 * Runs the library as a user would: each test writes files into a temporary "Digital Editions"
 * folder on a mounted card, starts LibraryActivity (which settles the queued work), acts through
 * menu items, context items, clicks and dialogs, and then reads the outcome back from the Books
 * provider with fileRow, value and metadata. setUp resets the process-wide SDK client and
 * executors, and tearDown resumes the executors that opening a book pauses. The first-run test
 * alone uses the real /sdcard, so it records what existed there before and puts it all back.
 */
package com.rentarel.rentaRelReader;

import static com.rentarel.rentaRelReader.TestHost.contextItem;
import static com.rentarel.rentaRelReader.TestHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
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
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.rentarel.provider.DLReaderDataCommon.Bookmarks;
import com.rentarel.provider.DLReaderDataCommon.Books;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The library's jobs, through SplashActivity and LibraryActivity as a user drives them: first run,
 * the EULA check, list/shelves and sorting, scanning, thumbnails, book details, deleting, opening
 * books (plain, password-protected, handed over by other apps) and the about dialog.
 */
@RunWith(RobolectricTestRunner.class)
// The shadow below must be in place before any Activity call is bound: the named package (none
// exists) gives this class a sandbox of its own instead of one other test classes used before.
@Config(shadows = LibraryJobsTest.RealShowDialog.class, instrumentedPackages = "com.rentarel.libraryjobs")
public class LibraryJobsTest {

	/**
	 * Asset names: the sample is read from samples/ and the guide from guide/.
	 */
	private static final String SAMPLE = "lighthouse_keeper.epub";
	private static final String GUIDE = "user_guide.epub";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The library folder, "Digital Editions" under the temporary card.
	 */
	private File books;
	private ContentResolver resolver;

	@Before
	public void setUp() throws Exception {
		// The temporary root becomes the card, so each test starts with an empty library.
		TestHost.mountExternalStorage(tmp.getRoot());
		books = new File(tmp.getRoot(), "Digital Editions");
		books.mkdirs();
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// EULA version 1 counts as accepted, so the privacy dialog stays away unless a test asks
		// for it.
		TestHost.acceptEula(1);
		// The SDK client and the executors are process-wide: start each test as a fresh process would.
		TestHost.resetProcessState(false);
	}

	@After
	public void tearDown() {
		// Opening a book pauses the thumbnail and fulfilment executors until the library resumes.
		DLReaderApplication.resumeNonVitalExecutors();
	}

	@Test
	public void firstRunMakesFoldersCopiesTheBooksAndRefreshesAChangedUserGuide() throws Exception {
		// sample_books_dest_path is the fixed /sdcard/Digital Editions/, so this run uses /sdcard.
		File card = new File("/sdcard");
		// Each path that does not exist yet is added at the front, so the list ends up deepest
		// first and files are deleted before the folders holding them; File.delete fails on a
		// folder that is not empty.
		File folder = new File(card, "Digital Editions");
		List<File> made = new ArrayList<File>();
		for (File f : new File[] { card, folder, new File(card, ".adobe-digital-editions"),
				new File(folder, "thumbnails"), new File(folder, SAMPLE), new File(folder, GUIDE) }) {
			if (!f.exists()) {
				made.add(0, f);
			}
		}
		// The bytes the app should copy, taken straight from its assets.
		byte[] sample = asset("samples/" + SAMPLE);
		byte[] guide = asset("guide/" + GUIDE);
		// Whatever was there before, or null, so that restore can put it back.
		byte[][] kept = { read(new File(folder, SAMPLE)), read(new File(folder, GUIDE)) };
		card.mkdirs();
		// Removed so that this start counts as a first run and must copy both books.
		new File(folder, SAMPLE).delete();
		new File(folder, GUIDE).delete();
		ShadowEnvironment.setExternalStorageDirectory(card.toPath());
		try {
			// The splash activity starts the library after a delay; idling 3 s lets that delay
			// pass.
			SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

			assertTrue(new File(card, ".adobe-digital-editions").isDirectory());
			assertTrue(new File(folder, "thumbnails").isDirectory());
			assertArrayEquals(sample, Files.readAllBytes(new File(folder, SAMPLE).toPath()));
			assertArrayEquals(guide, Files.readAllBytes(new File(folder, GUIDE).toPath()));
			// The splash hands over to the library and finishes itself.
			assertEquals(LibraryActivity.class.getName(),
					shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
			assertTrue(splash.isFinishing());

			// Next start: an installed guide that differs is replaced and dated as read now; the sample is not copied again.
			ContentValues unread = row(GUIDE, 0);
			// A guide row never read, so a change in the date shows that the guide was refreshed.
			unread.put("date_last_read", 0L);
			Uri guideRow = resolver.insert(Books.CONTENT_URI, unread);
			// An installed guide whose bytes differ from the asset's.
			Files.write(new File(folder, GUIDE).toPath(), "old guide".getBytes(StandardCharsets.UTF_8));
			// The sample is changed too; since it is not copied again, its bytes must stay "read".
			Files.write(new File(folder, SAMPLE).toPath(), "read".getBytes(StandardCharsets.UTF_8));
			Robolectric.buildActivity(SplashActivity.class).setup();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

			assertArrayEquals(guide, Files.readAllBytes(new File(folder, GUIDE).toPath()));
			assertEquals("read", new String(Files.readAllBytes(new File(folder, SAMPLE).toPath()), StandardCharsets.UTF_8));
			// The refreshed guide's row is dated as read.
			assertNotEquals("0", value(guideRow, "date_last_read"));
		} finally {
			// Puts back the files that were there before, then deletes what the test created.
			restore(new File(folder, SAMPLE), kept[0]);
			restore(new File(folder, GUIDE), kept[1]);
			for (File f : made) {
				f.delete();
			}
		}
	}

	@Test
	public void anOlderEulaIsAskedAgainAndItsAcceptanceIsRemembered() throws Exception {
		// Version 0 is older than the app's EULA, so the privacy dialog comes back.
		TestHost.acceptEula(0);
		LibraryActivity library = startLibrary();
		DialogFragment privacy = fragment(library, "fragment_privacy");
		assertNotNull(privacy);

		// Accepting is stored; a library started afterwards shows no dialog.
		privacy.getView().findViewById(R.id.accept_eula).performClick();
		settle();

		assertNull(fragment(startLibrary(), "fragment_privacy"));
	}

	@Test
	public void decliningThePrivacyPolicyClosesTheLibrary() throws Exception {
		SharedPreferences prefs = RuntimeEnvironment.getApplication()
				.getSharedPreferences(DLReaderApplication.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		// With nothing stored, no EULA counts as accepted.
		prefs.edit().clear().commit();
		LibraryActivity library = startLibrary();

		fragment(library, "fragment_privacy").getView().findViewById(R.id.decline_eula).performClick();

		// Declining finishes the library and stores no acceptance.
		assertTrue(library.isFinishing());
		assertFalse(prefs.getBoolean(DLReaderApplication.PREF_ACCEPTED_PRIVACY_EULA, false));
	}

	@Test
	public void libraryShowsItsBooksInListAndShelvesAndSortsThreeWays() throws Exception {
		copyAsset("samples/" + SAMPLE, SAMPLE);
		copyAsset("guide/" + GUIDE, GUIDE);
		write("atlas.pdf", pdf("Atlas of Tides", "Zed Ames", null));
		LibraryActivity library = startLibrary();
		// Read dates 300, 200 and 100, so the guide is the most recent.
		setLastRead(GUIDE, 300);
		setLastRead("atlas.pdf", 200);
		setLastRead(SAMPLE, 100);
		ViewSwitcher switcher = (ViewSwitcher) library.findViewById(R.id.library_viewswitcher);
		ListView list = (ListView) library.findViewById(R.id.library_list);
		AdapterView<?> shelves = (AdapterView<?>) library.findViewById(R.id.library_bookshelf);
		// The shelves are the view shown first.
		assertEquals(R.id.library_bookshelf, switcher.getCurrentView().getId());
		waitFor("three on the shelves", () -> shelves.getAdapter().getCount() == 3);

		// The toggle switches to the list and stores the choice as "libraryList" in
		// viewerPreferences.
		library.findViewById(R.id.view_toggle_button).performClick();
		assertEquals(R.id.library_linearlayout, switcher.getCurrentView().getId());
		assertEquals("libraryList", library.getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE)
				.getString("libraryView", null));

		// By title: Atlas, Reader, The. By author: Mara Quill, Reader contributors, Zed Ames. By
		// date read: 300, 200, 100.
		library.onOptionsItemSelected(new RoboMenuItem(R.id.library_sort_title));
		waitFor("by title", () -> "Atlas of Tides|Reader User Guide|The Lighthouse Keeper".equals(titles(list)));
		library.onOptionsItemSelected(new RoboMenuItem(R.id.library_sort_author));
		waitFor("by author", () -> "The Lighthouse Keeper|Reader User Guide|Atlas of Tides".equals(titles(list)));
		library.onOptionsItemSelected(new RoboMenuItem(R.id.library_sort_recent));
		waitFor("by date read", () -> "Reader User Guide|Atlas of Tides|The Lighthouse Keeper".equals(titles(list)));
	}

	@Test
	public void refreshAddsNewFilesWithTheirMetadataAndDropsOrDemotesRowsWhoseFileIsGone() throws Exception {
		copyAsset("samples/" + SAMPLE, SAMPLE);
		LibraryActivity library = startLibrary();
		// Rows whose files do not exist: status 0 is a local-only row, status 2 one also in the
		// cloud.
		Uri gone = resolver.insert(Books.CONTENT_URI, row("gone.epub", 0));
		Uri inCloud = resolver.insert(Books.CONTENT_URI, row("cloud.epub", 2));
		// The guide is copied under a new name, so the refresh has a file to add.
		copyAsset("guide/" + GUIDE, "guide.epub");
		write("atlas.pdf", pdf("Atlas of Tides", "Zed Ames", null));
		// The .acsm names its cover at a path without an extension
		byte[] cover = asset("guide/" + GUIDE);
		// Serves the guide's bytes as the cover on a free loopback port; any path under /covers/
		// gets them.
		HttpServer covers = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		covers.createContext("/covers/", ex -> {
			ex.sendResponseHeaders(200, cover.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(cover);
			}
		});
		covers.start();
		// The metadata's thumbnailURL points at the cover server, and the path has no extension.
		write("harbour.acsm", TestFiles.acsm(true, "urn:uuid:d1", "http://127.0.0.1:1/op", "urn:uuid:r1",
				"<src>http://127.0.0.1:1/x.epub</src><metadata><dc:title>Harbour Lights</dc:title><dc:creator>Ana Bell</dc:creator>"
				+ "<thumbnailURL>http://127.0.0.1:" + covers.getAddress().getPort() + "/covers/harbour</thumbnailURL></metadata>")
				.getBytes(StandardCharsets.UTF_8));

		library.onOptionsItemSelected(new RoboMenuItem(R.id.library_refresh));
		settle();

		// Title, author and format come from the EPUB's metadata.
		assertEquals("Reader User Guide|Reader contributors|application/epub+zip", metadata("guide.epub"));
		// A PDF's come from its document information.
		assertEquals("Atlas of Tides|Zed Ames|application/pdf", metadata("atlas.pdf"));
		// An ACSM's come from its own metadata; the format is stored as an empty string, since a
		// null would print as "null".
		assertEquals("Harbour Lights|Ana Bell|", metadata("harbour.acsm"));
		// An ACSM row is marked with fulfillment_status 1.
		assertEquals("1", value(fileRow("harbour.acsm"), "fulfillment_status"));
		try {
			// The cover arrives in the background; the wait ends once its path lies in the
			// thumbnails folder, and the server is stopped in either case.
			waitFor("cover", () -> value(fileRow("harbour.acsm"), "thumbnail_url").startsWith(new File(books, "thumbnails").getPath()));
		} finally {
			covers.stop(0);
		}
		// The stored cover has exactly the served bytes.
		assertArrayEquals(cover, Files.readAllBytes(new File(value(fileRow("harbour.acsm"), "thumbnail_url")).toPath()));
		// The local row whose file is gone is deleted.
		assertFalse(exists(gone));
		// The cloud row is kept as cloud-only: status 1 and no file name.
		assertEquals("1", value(inCloud, "cloud_status"));
		assertNull(value(inCloud, "file_name"));
	}

	@Test
	public void aThumbnailIsMadeForABookOnTheDevice() throws Exception {
		copyAsset("samples/" + SAMPLE, SAMPLE);
		startLibrary();

		// The thumbnail is made in the background after the scan.
		waitFor("thumbnail", () -> value(fileRow(SAMPLE), "thumbnail_url") != null);

		File thumbnail = new File(value(fileRow(SAMPLE), "thumbnail_url"));
		// Thumbnails are written to the thumbnails folder inside the library.
		assertEquals(new File(books, "thumbnails"), thumbnail.getParentFile());
		assertTrue(thumbnail.length() > 0);

		// A thumbnail file that no longer decodes, as on a device, shows the default cover
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		// Overwrites the thumbnail with bytes that do not decode.
		Files.write(thumbnail.toPath(), "not an image".getBytes(StandardCharsets.UTF_8));
		LibraryActivity library = startLibrary();
		AdapterView<?> shelves = (AdapterView<?>) library.findViewById(R.id.library_bookshelf);
		// Waits for the shelf to lay out the book's cell.
		waitFor("shelf cover", () -> shelves.getChildCount() == 1);
		// The cover still has a drawable, the default one.
		assertNotNull(((ImageView) shelves.getChildAt(0).findViewById(R.id.library_thumbnail)).getDrawable());
	}

	@Test
	public void bookDetailsShowTheBooksMetadata() throws Exception {
		copyAsset("samples/" + SAMPLE, SAMPLE);
		LibraryActivity library = startLibrary();

		// The properties item on the book's row opens the details dialog.
		library.onContextItemSelected(contextItem(LibraryActivity.MENU_ITEM_PROPERTIES, fileRow(SAMPLE)));

		AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(details.isShowing());
		assertEquals("The Lighthouse Keeper", text(details, R.id.library_book_title));
		assertEquals("Mara Quill", text(details, R.id.library_book_author));
		assertEquals("Sample Press", text(details, R.id.library_book_publisher));
		assertEquals(SAMPLE, text(details, R.id.library_book_fileurl));
		// The format column shows "ePUB" for an EPUB file.
		assertEquals("ePUB", text(details, R.id.library_book_format));

		// A cloud book whose metadata gave no format, stored as the cloud sync stores it
		ContentValues cloudBook = row("Cloud Book", 1);
		// dc_format is stored as NULL, as for a cloud record that gave none.
		cloudBook.putNull("dc_format");
		Uri noFormat = resolver.insert(Books.CONTENT_URI, cloudBook);
		library.onContextItemSelected(contextItem(LibraryActivity.MENU_ITEM_PROPERTIES, noFormat));
		// The dialog still opens and shows the title.
		assertEquals("Cloud Book", text(ShadowAlertDialog.getLatestAlertDialog(), R.id.library_book_title));
	}

	@Test
	public void deleteRemovesALocalBookAndRemoveFromDeviceKeepsACloudOne() throws Exception {
		copyAsset("samples/" + SAMPLE, SAMPLE);
		copyAsset("guide/" + GUIDE, GUIDE);
		LibraryActivity library = startLibrary();
		Uri local = fileRow(SAMPLE);
		Uri cloud = fileRow(GUIDE);
		ContentValues inCloud = new ContentValues();
		inCloud.put("cloud_status", 2);
		// The guide's row is marked as also in the cloud.
		resolver.update(cloud, inCloud, null, null);

		// The same delete item acts on both rows.
		library.onContextItemSelected(contextItem(LibraryActivity.MENU_ITEM_DELETE, local));
		library.onContextItemSelected(contextItem(LibraryActivity.MENU_ITEM_DELETE, cloud));

		// The local book loses both its file and its row.
		assertFalse(new File(books, SAMPLE).exists());
		assertFalse(exists(local));
		// The cloud book loses its file but keeps its row, demoted to status 1 without a file
		// name.
		assertFalse(new File(books, GUIDE).exists());
		assertEquals("1", value(cloud, "cloud_status"));
		assertNull(value(cloud, "file_name"));
	}

	@Test
	public void openingABookStartsTheReaderOnItsFirstPage() throws Exception {
		copyAsset("samples/" + SAMPLE, SAMPLE);
		LibraryActivity library = startLibrary();
		// Switches to the list, which the click below goes through.
		library.toggleView();
		ListView list = (ListView) library.findViewById(R.id.library_list);
		waitFor("listed", () -> list.getAdapter().getCount() == 1);

		list.performItemClick(list, 0, list.getAdapter().getItemId(0));

		// The intent carries the row's content URI under "uri".
		Intent read = openedReader(library);
		assertEquals(fileRow(SAMPLE), read.getParcelableExtra("uri"));
		// Building the reader with that intent loads the book, which opens on page 0.
		ReadActivity reader = Robolectric.buildActivity(ReadActivity.class, read).setup().get();
		settle();
		assertFalse(reader.isFinishing());
		DLReaderApplication app = (DLReaderApplication) reader.getApplication();
		assertEquals("The Lighthouse Keeper", app.currentBook.getTitle());
		assertEquals(0, app.currentBook.getCurrentPageNumber());
	}

	@Test
	public void aPasswordProtectedPdfAsksRefusesAWrongPasswordAndOpensWithTheRightOne() throws Exception {
		// Encrypted with the user password "tide".
		write("locked.pdf", pdf("Locked Notes", "Ivy Lee", "tide"));
		LibraryActivity library = startLibrary();
		Uri locked = fileRow("locked.pdf");

		// Selecting the locked book asks for its password.
		library.selectBook(locked);
		settle();
		// A wrong password gives the incorrect-password dialog and starts nothing.
		enterPassword("sand");
		settle();
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(library.getString(R.string.incorrect_password_error), shadowOf(refused).getMessage().toString());
		assertNull(shadowOf(library).getNextStartedActivity());
		// Confirming the error asks for the password again.
		refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		enterPassword("tide");

		// The right password opens the reader on the same row.
		assertEquals(locked, openedReader(library).getParcelableExtra("uri"));
		// The title is read only once the PDF is unlocked.
		assertEquals("Locked Notes", value(locked, "dc_title"));
	}

	@Test
	public void filesFromOtherAppsAreCopiedIntoTheLibraryAndOpened() throws Exception {
		File mail = tmp.newFolder("mail");
		File epub = new File(mail, "story.epub");
		Files.write(epub.toPath(), asset("samples/" + SAMPLE));
		// A file URI outside the library, as a mail app would pass it.
		Intent viewFile = new Intent(Intent.ACTION_VIEW, Uri.fromFile(epub));
		// While a fulfilment runs the library scans nothing, so the copy opens by the row it adds itself
		DRMProcessorClient.getInstance().setFulfilling(true);
		ActivityController<LibraryActivity> controller = Robolectric.buildActivity(LibraryActivity.class, viewFile).setup();
		LibraryActivity library = controller.get();

		// The copy is added as story.epub in the library folder and opened by its own row.
		assertEquals(fileRow("story.epub"), openedReader(library).getParcelableExtra("uri"));
		assertArrayEquals(Files.readAllBytes(epub.toPath()), Files.readAllBytes(new File(books, "story.epub").toPath()));
		// Cleared so that later scans run again.
		DRMProcessorClient.getInstance().setFulfilling(false);

		// Back in the library, an attachment is handed to it; the story's bookmark is not the attachment's to prune
		controller.pause().resume();
		ContentValues mark = new ContentValues();
		// A bookmark on the story's row, to check that opening the attachment leaves it alone.
		mark.put("book_id", fileRow("story.epub").getLastPathSegment());
		mark.put("bookmark_type", "bookmark");
		mark.put("start_location", "100");
		Uri storyMark = resolver.insert(Bookmarks.CONTENT_URI, mark);
		Uri attachment = Uri.parse("content://mail.attachments/7");
		// A content URI with no file behind it; the shadow resolver serves the PDF's bytes for it.
		shadowOf(resolver).registerInputStream(attachment, new ByteArrayInputStream(pdf("Tide Tables", "Zed Ames", null)));
		Intent viewContent = new Intent(Intent.ACTION_VIEW).setDataAndType(attachment, "application/pdf");
		// The new intent reaches the running library, as a later hand-over would.
		controller.pause().newIntent(viewContent).resume();

		Uri row = openedReader(library).getParcelableExtra("uri");
		// The attachment gets its own row, a .pdf file in the library and its title from the PDF.
		assertEquals("Tide Tables", value(row, "dc_title"));
		assertTrue(value(row, "file_name").endsWith(".pdf"));
		assertTrue(new File(books, value(row, "file_name")).exists());
		// The story's bookmark survives.
		assertTrue(exists(storyMark));
	}

	@Test
	public void aboutShowsTheAppNameAndVersion() throws Exception {
		LibraryActivity library = startLibrary();

		library.onOptionsItemSelected(new RoboMenuItem(R.id.library_about));

		DialogFragment about = fragment(library, "fragment_about");
		// The name line is the app name and the version joined by a space.
		assertEquals(library.getString(R.string.app_name) + " " + library.getString(R.string.productVersionNum),
				((TextView) about.getView().findViewById(R.id.about_name)).getText().toString());
	}

	@Test
	public void aBrokenAcsmIsRefusedWithAnErrorAndNotAdded() throws Exception {
		// Malformed XML with a doubled "<".
		write("broken.acsm", "<<fulfillmentToken>".getBytes(StandardCharsets.UTF_8));

		LibraryActivity library = startLibrary();

		// The scan shows the file error dialog and adds no row.
		assertEquals(library.getString(R.string.file_error),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(fileRow("broken.acsm"));
	}

	// ---------------------------------------------------------------- helpers

	/**
	 * Robolectric's showDialog calls onPrepareDialog before the dialog has made its views; Android
	 * creates the dialog first. This runs Android's own showDialog.
	 */
	@Implements(Activity.class)
	public static class RealShowDialog extends ShadowActivity {
		/**
		 * The activity this shadow stands over, which the real method is run on.
		 */
		@RealObject
		private Activity realActivity;

		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			// directlyOn runs Activity.showDialog itself and skips the shadow's version.
			return Shadow.directlyOn(realActivity, Activity.class, "showDialog",
					ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
		}
	}

	private static LibraryActivity startLibrary() throws Exception {
		// setup() runs create, start and resume; settle then lets the scan and the delayed work
		// finish.
		LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
		settle();
		return library;
	}

	/** Lets queued SDK work and the main looper run (the thumbnail executor pauses while a book is read). */
	private static void settle() throws Exception {
		// TestHost.settle runs the queued executor work together with the main looper.
		TestHost.settle(4, 10);
	}

	private static Intent openedReader(LibraryActivity library) throws Exception {
		settle();
		// Takes the intent off the queue, so each call sees the next activity started.
		Intent next = shadowOf(library).getNextStartedActivity();
		assertNotNull("no activity started", next);
		assertEquals(ReadActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}

	private static void enterPassword(String password) {
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		((EditText) ask.findViewById(R.id.book_edittext_password)).setText(password);
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static DialogFragment fragment(LibraryActivity library, String tag) throws Exception {
		settle();
		// Dialog fragments are added in transactions; running the pending ones makes
		// findFragmentByTag see them.
		library.getSupportFragmentManager().executePendingTransactions();
		return (DialogFragment) library.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private static String text(AlertDialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static String titles(ListView list) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each item is the adapter's cursor moved to that row.
			Cursor c = (Cursor) list.getAdapter().getItem(i);
			out.append(i > 0 ? "|" : "").append(c.getString(c.getColumnIndex("dc_title")));
		}
		return out.toString();
	}

	/**
	 * A row without a file on disk; the title is the file name.
	 */
	private static ContentValues row(String fileName, int cloudStatus) {
		ContentValues values = new ContentValues();
		values.put("file_name", fileName);
		values.put("dc_title", fileName);
		values.put("cloud_status", cloudStatus);
		return values;
	}

	private void setLastRead(String fileName, long time) {
		ContentValues values = new ContentValues();
		values.put("date_last_read", time);
		// fileRow must find a row for the name, or the update has no URI.
		resolver.update(fileRow(fileName), values, null, null);
	}

	private Uri fileRow(String fileName) {
		try (Cursor c = resolver.query(Books.CONTENT_URI, new String[] { "_id" }, "file_name=?",
				new String[] { fileName }, null)) {
			// Null when no row has this file name.
			return c.moveToFirst() ? ContentUris.withAppendedId(Books.CONTENT_URI, c.getLong(0)) : null;
		}
	}

	private String value(Uri row, String column) {
		try (Cursor c = resolver.query(row, new String[] { column }, null, null, null)) {
			// Fails the test when the row is missing; the column's value itself may be null.
			assertTrue(c.moveToFirst());
			return c.getString(0);
		}
	}

	private boolean exists(Uri row) {
		try (Cursor c = resolver.query(row, null, null, null, null)) {
			// False once the row has been deleted.
			return c.getCount() > 0;
		}
	}

	private String metadata(String fileName) {
		Uri row = fileRow(fileName);
		assertNotNull(fileName + " not added", row);
		// Title, creator and format joined by '|'; a missing value shows as "null".
		return value(row, "dc_title") + "|" + value(row, "dc_creator") + "|" + value(row, "dc_format");
	}

	private static byte[] asset(String path) throws IOException {
		// Read from the app's assets through the Robolectric application.
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(path)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toByteArray();
		}
	}

	private static byte[] read(File file) throws IOException {
		// Null for a missing file, which restore then reads as "delete".
		return file.exists() ? Files.readAllBytes(file.toPath()) : null;
	}

	/** Puts back a file as it was before the test: its old bytes, or no file. */
	private static void restore(File file, byte[] bytes) throws IOException {
		if (bytes != null) {
			Files.write(file.toPath(), bytes);
		} else {
			file.delete();
		}
	}

	private void copyAsset(String path, String name) throws IOException {
		write(name, asset(path));
	}

	private void write(String name, byte[] bytes) throws IOException {
		// Every file goes into the library folder.
		Files.write(new File(books, name).toPath(), bytes);
	}

	private static String acsm(String title, String src) {
		return TestFiles.acsm(true, "urn:uuid:d1", "http://127.0.0.1:1/op", "urn:uuid:r1", "<src>" + src + "</src>"
				+ "<metadata><dc:title>" + title + "</dc:title><dc:creator>Ana Bell</dc:creator></metadata>");
	}

	/** A one-page PDF with the given title and author, encrypted when a user password is given. */
	private static byte[] pdf(String title, String author, String password) throws IOException {
		// A one-page document whose text names the title and author.
		try (PDDocument doc = TestFiles.pdf(12, title + " by " + author)) {
			doc.getDocumentInformation().setTitle(title);
			doc.getDocumentInformation().setAuthor(author);
			if (password != null) {
				// The owner password is fixed; the user password is what opening the book asks
				// for.
				StandardProtectionPolicy policy = new StandardProtectionPolicy("owner", password, new AccessPermission());
				// The key length is set to 128 bits.
				policy.setEncryptionKeyLength(128);
				doc.protect(policy);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.save(out);
			return out.toByteArray();
		}
	}
}
