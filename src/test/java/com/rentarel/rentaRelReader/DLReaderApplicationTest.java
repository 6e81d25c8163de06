/*
 * Exercises DLReaderApplication's helpers directly under Robolectric: pausing the executors,
 * turning error strings into messages, choosing the most severe error, updating and pruning
 * bookmark rows, and reading licence info from a book. The bookmark tests seed rows through the
 * content resolver with addMark and read the whole table back with marks(), which renders each row
 * as one line, so a single assertEquals shows at once which rows changed and which were left
 * alone.
 */
package com.rentarel.rentaRelReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.rentarel.provider.DLReaderDataCommon.Bookmarks;
import com.rentarel.rentaRelReader.jni.RMBook;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DLReaderApplicationTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private DLReaderApplication app;
	private ContentResolver resolver;

	@Before
	public void setUp() {
		// The Robolectric application is the app's own DLReaderApplication, so the cast holds.
		app = (DLReaderApplication) RuntimeEnvironment.getApplication();
		resolver = app.getContentResolver();
	}

	private void addMark(String bookId, String type, String start, String end, String content, String note) {
		ContentValues values = new ContentValues();
		values.put("book_id", bookId);
		values.put("bookmark_type", type);
		values.put("start_location", start);
		values.put("end_location", end);
		values.put("content", content);
		values.put("note", note);
		// Every seeded row gets date 5, which marks() prints as "old"; a row that an update
		// restamps with any other date prints "new".
		values.put("date_last_modified", 5L);
		resolver.insert(Bookmarks.CONTENT_URI, values);
	}

	/** "type start end content note date" of each bookmark row, in _id order. */
	private String marks() {
		Cursor c = resolver.query(Bookmarks.CONTENT_URI, new String[] { "book_id", "bookmark_type",
				"start_location", "end_location", "content", "note", "date_last_modified" },
				null, null, "_id");
		StringBuilder rows = new StringBuilder();
		while (c.moveToNext()) {
			rows.append(c.getString(0)).append(' ').append(c.getString(1)).append(' ')
					.append(c.getString(2)).append(' ').append(c.getString(3)).append(' ')
					.append(c.getString(4)).append(' ').append(c.getString(5)).append(' ')
					.append(c.getLong(6) == 5L ? "old" : "new").append('\n');
		}
		c.close();
		return rows.toString();
	}

	@Test
	public void pausedNonVitalExecutorsHoldTasksUntilResumed() throws Exception {
		// An empty task: only whether and when it runs is tested.
		Runnable task = new Runnable() {
			public void run() {
			}
		};
		// The executors are shared by the whole process, so the finally below resumes them even if
		// an assertion fails.
		DLReaderApplication.pauseNonVitalExecutors();
		try {
			Future<?> thumbnail = DLReaderApplication.submitThumbnailOperation(task);
			Future<?> fulfillment = DLReaderApplication.submitFulfillmentOperation(task);
			// The RMSDK executor is not paused.
			DLReaderApplication.submitRMSDKOperation(task).get(5, TimeUnit.SECONDS);
			try {
				// A timeout of 300 ms is the expected result while paused.
				thumbnail.get(300, TimeUnit.MILLISECONDS);
				fail("thumbnail task ran while paused");
			} catch (TimeoutException expected) {
			}
			assertFalse(fulfillment.isDone());
			// Resuming lets both held tasks run.
			DLReaderApplication.resumeNonVitalExecutors();
			thumbnail.get(5, TimeUnit.SECONDS);
			fulfillment.get(5, TimeUnit.SECONDS);
		} finally {
			DLReaderApplication.resumeNonVitalExecutors();
		}
	}

	@Test
	public void formatErrorMessageLocalizesTokensAndFillsInTheData() {
		// The first word picks the format; the words after it fill its placeholders in order.
		assertEquals(String.format(app.getString(R.string.ADEPT_CORE_USER_NOT_ACTIVATED), "urn:uuid:1", "http://op"),
				app.formatErrorMessage("E_ADEPT_CORE_USER_NOT_ACTIVATED urn:uuid:1 http://op"));
		// A later word that looks like a token is localized before it fills the format.
		assertEquals(String.format(app.getString(R.string.ADEPT_INTERNAL), app.getString(R.string.ADEPT_NO_OPERATOR_URL)),
				app.formatErrorMessage("F_ADEPT_INTERNAL W_ADEPT_NO_OPERATOR_URL"));
	}

	@Test
	public void formatErrorMessageSpecialCases() {
		// Words with the M_ prefix, and an empty string, yield null.
		assertNull(app.formatErrorMessage("M_ADEPT_INTERNAL note"));
		assertNull(app.formatErrorMessage(""));
		// An E_IO_READ code followed by a stream-error word yields the stream-error text alone.
		assertEquals(app.getString(R.string.STREAM_ERROR), app.formatErrorMessage("E_IO_READ W_STREAM_ERROR_3 x"));
		// An unknown code still yields a message: the general error text.
		assertEquals(app.getString(R.string.general_error), app.formatErrorMessage("E_NOT_A_KNOWN_CODE x"));
	}

	@Test
	public void getMostSevereErrorPicksTheLastOfTheHighestSeverity() {
		// Worked case: F outranks E and W, so F_EARLY and F_LAST compete, and the later one wins;
		// the bare "F" and the unknown X_ prefix are not counted.
		assertEquals("F_LAST", app.getMostSevereError(Arrays.asList(
				"E_FIRST", "F_EARLY", "W_LATE", "F", "X_UNKNOWN", "F_LAST", "M_NOTE")));
		// With no valid code in the list, the result is null.
		assertNull(app.getMostSevereError(Arrays.asList("F", "Q_ODD")));
		assertNull(app.getMostSevereError(Collections.<String>emptyList()));
	}

	@Test
	public void updateBookmarkRecordMatchesBookmarksByStartAndHighlightsByBothEnds() {
		// Bookmarks are matched by book, type and start; highlights also by end. Book 2's
		// highlight sits at the same place as book 1's, to show that the book id counts too.
		addMark("1", "bookmark", "10", null, "c", "n");
		addMark("1", "highlight", "10", "20", "hc", "hn");
		addMark("2", "highlight", "10", "20", "hc", "hn");

		// Worked case: content null keeps "hc", the note becomes "new note", and the row is
		// restamped.
		assertTrue(app.updateBookmarkRecord("1", "highlight", null, "new note", "10", "20"));
		// The eight-argument form also moves the bookmark, from start 10 to start 15 with no end;
		// note null keeps "n".
		assertTrue(app.updateBookmarkRecord("1", "bookmark", "cc", null, "10", null, "15", null));
		// End 21 matches no highlight, so nothing is updated and false comes back.
		assertFalse(app.updateBookmarkRecord("1", "highlight", "x", "y", "10", "21"));

		assertEquals("1 bookmark 15 null cc n new\n"
				+ "1 highlight 10 20 hc new note new\n"
				+ "2 highlight 10 20 hc hn old\n", marks());
	}

	@Test
	public void pruneInvalidBookmarksDeletesMarksTheBookCannotResolve() throws Exception {
		File epub = folder.newFile("tiny.epub");
		Files.write(epub.toPath(), TestFiles.epub("Tiny", "One", "<p>Once upon a time there was a tiny book.</p>"));
		// The loaded book is what the locations are checked against.
		RMBook book = new RMBook(epub.getAbsolutePath(), 160f);
		book.load();
		assertTrue(book.isLoaded());

		// Worked case: start 0 and the range 3–8 resolve; 999999 lies past the end of this tiny
		// book, and an empty start does not resolve, so b, d and e go.
		addMark("7", "bookmark", "0", null, "a", "a");
		addMark("7", "bookmark", "999999", null, "b", "b");
		addMark("7", "highlight", "3", "8", "c", "c");
		addMark("7", "highlight", "3", "999999", "d", "d");
		addMark("7", "highlight", "", "8", "e", "e");
		// Another book's marks at the same locations are not this book's to prune
		addMark("8", "bookmark", "999999", null, "f", "f");
		addMark("8", "highlight", "3", "999999", "g", "g");

		// Returns the count of rows deleted.
		assertEquals(3, app.pruneInvalidBookmarks("7", book));
		assertEquals("7 bookmark 0 null a a old\n7 highlight 3 8 c c old\n"
				+ "8 bookmark 999999 null f f old\n8 highlight 3 999999 g g old\n", marks());
		// Closed after the pruning, because pruneInvalidBookmarks uses the open book.
		book.close();
	}

	@Test
	public void bookWithoutLicenceGetsNoCloudIds() throws Exception {
		File epub = folder.newFile("free.epub");
		Files.write(epub.toPath(), TestFiles.epub("Free", "One", "<p>Free to read.</p>"));

		// A plain EPUB without a licence gives an empty list, not null.
		assertEquals(0, DLReaderApplication.gatherFulfillmentInfo(epub.getAbsolutePath(), 160f).size());
	}
}
