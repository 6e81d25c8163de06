/*
 * Runs the reader's user jobs end to end under Robolectric against real books: each test writes an
 * EPUB or a PDF into a temporary folder, loads it, inserts its Books row and starts ReadActivity
 * with that row's Uri. Gestures are synthetic MotionEvents dispatched to the R.id.book view, with
 * the main looper idled between events so the timeouts behind taps, long presses and page turns
 * can expire. Outcomes are read back from the book through onBook, from the provider's Books and
 * Bookmarks rows, from toasts and popups, and from child activities whose results returnResult
 * feeds back to the reader. The tests rely on closeReader leaving app.currentBook null, and on
 * open(null) finding the previous book through its stored file_url.
 */
package com.rentarel.rentaRelReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.rentarel.provider.DLReaderDataCommon.Bookmarks;
import com.rentarel.provider.DLReaderDataCommon.Books;
import com.rentarel.rentaRelReader.jni.RMBook;
import com.rentarel.rentaRelReader.jni.RMLinkInfo;

import org.apache.pdfbox.pdmodel.PDDocument;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The reader's jobs, each through ReadActivity opened the way LibraryActivity opens it: the book
 * loaded as DLReaderApplication.currentBook and the activity started with its books/# Uri.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderJobsTest {

	/**
	 * Chapter one opens with these words, so they are on the first screen of a freshly opened
	 * book; the highlight tests select "Morning", "light", "crossed" and "harbour" from it.
	 */
	private static final String CH1 = "Morning light crossed the harbour while gulls argued over the nets. "
			+ "The keeper climbed the stairs and wound the great lamp before the fog rolled in again. ";
	/**
	 * The only place "zeppelin" occurs, so a search for it has exactly one hit and landing in
	 * chapter three can be checked by screen text.
	 */
	private static final String CH3 = "Far away a zeppelin drifted above the cliffs. ";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private DLReaderApplication app;
	/**
	 * Null whenever no reader is open; closeReader checks this before tearing anything down.
	 */
	private ActivityController<ReadActivity> reader;
	/**
	 * Set only when open is given a file, so open(null) reuses the row of the book opened before.
	 */
	private Uri bookUri;

	@Before
	public void setUp() throws Exception {
		app = (DLReaderApplication) RuntimeEnvironment.getApplication();
		TestHost.acceptEula(1);
		TestHost.mountExternalStorage(tmp.newFolder("sdcard"));
		app.initializeRMSDK();
	}

	@After
	public void tearDown() throws Exception {
		// Closing here also asserts that the book was released, even in a test that ends with the
		// reader open.
		closeReader();
	}

	// ------------------------------------------------------------------ jobs

	@Test
	public void readShowsBookTextAndResumesAtLastLocation() throws Exception {
		// The first screen is page 0 and begins with the chapter heading; date_last_read must have
		// moved from the 0 that open inserted.
		ReadActivity activity = open(writeEpub());
		assertEquals(0, onBook(b -> b.getCurrentPageNumber()).intValue());
		assertTrue(screenText(activity).startsWith("Chapter One"));
		assertTrue(screenText(activity).contains("Morning light crossed the harbour"));
		assertNotEquals(Long.valueOf(0), bookRow().getAsLong("date_last_read"));

		// A tap 5 px from the right edge at mid height turns forward one page, and the new
		// screen's start must be saved as location_last_read.
		tap(activity, width(activity) - 5, height(activity) / 2);
		String location = onBook(b -> b.getStartOfCurrentScreen());
		assertEquals(location, bookRow().getAsString("location_last_read"));

		closeReader();
		// Reopening without a file resumes at page 1 at exactly the saved location.
		activity = open(null);
		assertEquals(1, onBook(b -> b.getCurrentPageNumber()).intValue());
		assertEquals(location, current(activity).m_pageLocation);
	}

	@Test
	public void pageTurningBySwipeTapAndNavigationBar() throws Exception {
		ReadActivity activity = open(writeEpub());
		int w = width(activity);
		int h = height(activity);
		// A drag from 80 % to 10 % of the width turns forward and the reverse drag turns back; on
		// a 1000 px view that is 800 to 100.
		swipe(activity, w * 0.8f, w * 0.1f, h / 2);
		assertEquals(1, page());
		swipe(activity, w * 0.1f, w * 0.8f, h / 2);
		assertEquals(0, page());
		tap(activity, w - 5, h / 2);
		assertEquals(1, page());
		tap(activity, 5, h / 2);
		assertEquals(0, page());

		// A tap in the middle of the page brings up the navigation bar instead of turning.
		tap(activity, w / 2, h / 2);
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.navigationbar_seek_bar);
		assertNotNull(seekBar);
		int count = onBook(b -> b.getPageCount());
		// Progress is a zero-based page index, so the maximum is count - 1 and progress 3 is shown
		// as "4 / count".
		assertEquals(count - 1, seekBar.getMax());
		seekBar.setProgress(3);
		TextView position = (TextView) activity.findViewById(R.id.navigationbar_position_text);
		assertEquals("4 / " + count, position.getText().toString());
		((SeekBar.OnSeekBarChangeListener) seekBar.getParent()).onStopTrackingTouch(seekBar);
		settle();
		assertEquals(3, page());
		assertEquals(onBook(b -> b.getStartOfCurrentScreen()), bookRow().getAsString("location_last_read"));
	}

	@Test
	public void tableOfContentsGoesToChapter() throws Exception {
		ReadActivity activity = open(writeEpub());
		assertTrue(menu(activity).findItem(R.id.table_of_contents).isVisible());
		pick(activity, R.id.table_of_contents);
		settle();
		// Picking the item must start TocActivity and leave the latest dialog not showing.
		Intent tocIntent = shadowOf(activity).getNextStartedActivity();
		assertEquals(TocActivity.class.getName(), tocIntent.getComponent().getClassName());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The child is built from the captured intent; picking the third entry finishes it, and
		// its result must move the reader to chapter three.
		TocActivity toc = Robolectric.buildActivity(TocActivity.class, tocIntent).setup().get();
		settle();
		ListView list = (ListView) toc.findViewById(R.id.tocTree);
		assertEquals(3, list.getCount());
		assertEquals("Chapter Three", list.getItemAtPosition(2).toString());
		list.performItemClick(null, 2, 2);
		returnResult(activity, toc);
		assertTrue(screenText(activity).startsWith("Chapter Three"));
	}

	@Test
	public void bookWithoutTocDoesNotOfferIt() throws Exception {
		// A PDF with no outline hides the contents item and never shows a dialog.
		ReadActivity activity = open(writePdf());
		assertFalse(menu(activity).findItem(R.id.table_of_contents).isVisible());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void searchListsHitsAndGoesToPickedOne() throws Exception {
		ReadActivity activity = open(writeEpub());
		// A new ACTION_SEARCH intent to the open reader starts SearchResultsActivity with the
		// query.
		reader.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "zeppelin"));
		Intent searchIntent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SearchResultsActivity.class.getName(), searchIntent.getComponent().getClassName());
		SearchResultsActivity search = Robolectric.buildActivity(SearchResultsActivity.class, searchIntent).setup().get();
		settle();
		ListView list = (ListView) search.findViewById(R.id.list_search_results);
		// Header views are not hits, so they are subtracted from the count and skipped when
		// reading the first hit.
		assertEquals(1, list.getCount() - list.getHeaderViewsCount());
		assertTrue(((SearchResult) list.getItemAtPosition(list.getHeaderViewsCount())).getContext()
				.contains("Three Far away a zeppelin drifted above the cliffs"));
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		returnResult(activity, search);
		assertTrue(screenText(activity).contains("zeppelin"));
		Bundle state = new Bundle();
		// The saved state carries the picked hit's start and end, and the text between them must
		// be exactly the query.
		activity.onSaveInstanceState(state);
		String start = state.getString(ReadActivity.SEARCH_RESULT_START);
		String end = state.getString(ReadActivity.SEARCH_RESULT_END);
		assertEquals("zeppelin", onBook(b -> b.getTextAtLocation(start, end)));

		// A query with no hits shows the no_matches_found text in the results count.
		reader.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "walrus"));
		search = Robolectric.buildActivity(SearchResultsActivity.class, shadowOf(activity).getNextStartedActivity())
				.setup().get();
		settle();
		assertEquals(search.getString(R.string.no_matches_found),
				((TextView) search.findViewById(R.id.number_of_search_results)).getText().toString());
	}

	@Test
	public void bookmarksByMenuAndDogEar() throws Exception {
		// The menu item and a tap 2 px from the top right corner both toggle the page's bookmark,
		// so the row count alternates 1, 0, 1, 0 with the matching toast.
		ReadActivity activity = open(writeEpub());
		String added = activity.getString(R.string.page_bookmark_added);
		String removed = activity.getString(R.string.page_bookmark_removed);
		pick(activity, R.id.toggle_bookmark);
		assertEquals(added, ShadowToast.getTextOfLatestToast());
		assertEquals(1, bookmarkCount("bookmark"));
		tap(activity, width(activity) - 2, 2);
		assertEquals(removed, ShadowToast.getTextOfLatestToast());
		assertEquals(0, bookmarkCount("bookmark"));
		tap(activity, width(activity) - 2, 2);
		assertEquals(added, ShadowToast.getTextOfLatestToast());
		assertEquals(1, bookmarkCount("bookmark"));
		pick(activity, R.id.toggle_bookmark);
		assertEquals(removed, ShadowToast.getTextOfLatestToast());
		assertEquals(0, bookmarkCount("bookmark"));
	}

	@Test
	public void highlightsExtendMergeDeleteAndTakeNotes() throws Exception {
		ReadActivity activity = open(writeEpub());
		// "Morning light crossed the harbour": highlight "light crossed", then "harbour"
		longPress(activity, word("light"), word("crossed"));
		// A fresh selection offers only the highlight action.
		assertEquals(List.of(activity.getString(R.string.highlight)), popupItems());
		clickPopup(activity.getString(R.string.highlight));
		longPress(activity, word("harbour"), null);
		clickPopup(activity.getString(R.string.highlight));
		assertEquals(List.of("light crossed", "harbour"), highlights());

		// A selection reaching into one highlight extends it
		longPress(activity, word("Morning"), word("light"));
		clickPopup(activity.getString(R.string.highlight));
		assertEquals(List.of("Morning light crossed", "harbour"), highlights());

		// A selection over both merges them into one
		longPress(activity, word("crossed"), word("harbour"));
		clickPopup(activity.getString(R.string.highlight));
		assertEquals(List.of("Morning light crossed the harbour"), highlights());

		// A tap on the highlight offers delete and note; the note is saved through the dialog
		tap(activity, word("crossed").centerX(), word("crossed").centerY());
		clickPopup(activity.getString(R.string.note));
		EditBookmarkDialog dialog = (EditBookmarkDialog) activity.getSupportFragmentManager()
				.findFragmentByTag("fragment_editbookmark");
		((EditText) dialog.getDialog().findViewById(R.id.txt_highlight_note_text)).setText("dawn scene");
		dialog.getDialog().findViewById(R.id.save_btn).performClick();
		assertEquals("dawn scene", bookmarkColumn("highlight", "note"));

		// Pressing the whole highlight offers only delete
		longPress(activity, word("Morning"), word("harbour"));
		assertEquals(List.of(activity.getString(R.string.delete)), popupItems());
		clickPopup(activity.getString(R.string.delete));
		assertEquals(0, bookmarkCount("highlight"));
	}

	@Test
	public void bookmarkListGoesToRowDeletesAndEdits() throws Exception {
		ReadActivity activity = open(writeEpub());
		// Bookmark page 1, go back and highlight "harbour" on page 0, then move two pages on, so
		// that neither mark is on the screen.
		tap(activity, width(activity) - 5, height(activity) / 2);
		pick(activity, R.id.toggle_bookmark);
		String bookmarkLocation = onBook(b -> b.getStartOfCurrentScreen());
		tap(activity, 5, height(activity) / 2);
		longPress(activity, word("harbour"), null);
		clickPopup(activity.getString(R.string.highlight));
		tap(activity, width(activity) - 5, height(activity) / 2);
		tap(activity, width(activity) - 5, height(activity) / 2);

		pick(activity, R.id.bookmarks);
		Intent listIntent = shadowOf(activity).getNextStartedActivity();
		BookmarkListActivity listActivity = Robolectric.buildActivity(BookmarkListActivity.class, listIntent)
				.setup().get();
		ListView list = (ListView) listActivity.findViewById(android.R.id.list);
		assertEquals(2, list.getCount());
		// Row order is not assumed, so the bookmark's row is found by its type.
		int bookmarkRow = "bookmark".equals(type(list, 0)) ? 0 : 1;
		list.performItemClick(list.getChildAt(bookmarkRow), bookmarkRow, list.getItemIdAtPosition(bookmarkRow));
		returnResult(activity, listActivity);
		// Picking the bookmark row must return the reader to the bookmarked page's start.
		assertEquals(bookmarkLocation, current(activity).m_pageLocation);

		// Without a book Uri the list is the open book's
		listActivity = Robolectric.buildActivity(BookmarkListActivity.class).setup().get();
		assertEquals(2, ((ListView) listActivity.findViewById(android.R.id.list)).getCount());

		// Recreated by the system in a process with no book open, the list keeps its book
		ActivityController<BookmarkListActivity> listController =
				Robolectric.buildActivity(BookmarkListActivity.class, listIntent).setup();
		RMBook openBook = app.currentBook;
		app.currentBook = null;
		listController.recreate();
		app.currentBook = openBook;
		listActivity = listController.get();
		list = (ListView) listActivity.findViewById(android.R.id.list);
		assertEquals(2, list.getCount());

		// Edit the highlight's note, then delete the bookmark, through the rows' context menu
		contextMenu(list, 1 - bookmarkRow, BookmarkList.MENU_ITEM_EDIT);
		EditBookmarkDialog dialog = (EditBookmarkDialog) listActivity.getSupportFragmentManager()
				.findFragmentByTag("fragment_editbookmark");
		assertEquals("harbour", ((TextView) dialog.getDialog().findViewById(R.id.lbl_highlighted_text)).getText().toString());
		((EditText) dialog.getDialog().findViewById(R.id.txt_highlight_note_text)).setText("boats");
		dialog.getDialog().findViewById(R.id.save_btn).performClick();
		assertEquals("boats", bookmarkColumn("highlight", "note"));
		assertEquals("harbour", bookmarkColumn("highlight", "content"));
		String label = bookmarkColumn("bookmark", "note");
		// The label box is prefilled with the bookmark's current note, and saving "Fog" must reach
		// both the row and the list's visible text.
		contextMenu(list, bookmarkRow, BookmarkList.MENU_ITEM_EDIT);
		dialog = (EditBookmarkDialog) listActivity.getSupportFragmentManager().findFragmentByTag("fragment_editbookmark");
		EditText labelBox = (EditText) dialog.getDialog().findViewById(R.id.bookmark_edit_text);
		assertEquals(label, labelBox.getText().toString());
		labelBox.setText("Fog");
		dialog.getDialog().findViewById(R.id.save_btn).performClick();
		settle();
		assertEquals("Fog", bookmarkColumn("bookmark", "note"));
		assertEquals("Fog", ((TextView) list.getChildAt(bookmarkRow).findViewById(R.id.bookmark_content)).getText().toString());
		// Deleting the bookmark removes its row and leaves the highlight.
		contextMenu(list, bookmarkRow, BookmarkList.MENU_ITEM_DELETE);
		assertEquals(0, bookmarkCount("bookmark"));
		assertEquals(1, bookmarkCount("highlight"));
	}

	@Test
	public void linksGoInsideTheBookOrToTheWeb() throws Exception {
		ReadActivity activity = open(writeEpub());
		// Renders the page once, so that its links exist before any tap lands on them.
		draw(activity);
		// Back on a page drawn before, its links come from the page cache's path
		tap(activity, width(activity) - 5, height(activity) / 2);
		tap(activity, 5, height(activity) / 2);
		draw(activity);
		// The link rectangles are in view coordinates, so a tap at their centre hits the link.
		RectF external = link(RMLinkInfo.TYPE_URL);
		tap(activity, external.centerX(), external.centerY());
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.invalid/lamps", view.getDataString());

		// From here on, starting an activity that nothing resolves fails, so the same tap must
		// show the bad_web_URI alert instead of a view intent.
		shadowOf(app).checkActivities(true);
		draw(activity);
		tap(activity, external.centerX(), external.centerY());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.startsWith(activity.getString(R.string.bad_web_URI)));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// A link to a location inside the book jumps to chapter three.
		RectF internal = link(RMLinkInfo.TYPE_LOCATION);
		tap(activity, internal.centerX(), internal.centerY());
		assertTrue(screenText(activity).startsWith("Chapter Three"));
	}

	@Test
	public void fontSizeChoiceRelaysPagesAndIsRemembered() throws Exception {
		ReadActivity activity = open(writeEpub());
		int pagesBefore = onBook(b -> b.getPageCount());
		pick(activity, R.id.read_font_size);
		settle();
		SelectFontSizeDialog dialog = (SelectFontSizeDialog) activity.getSupportFragmentManager()
				.findFragmentByTag("fragment_selectfontsize");
		LinearLayout buttons = (LinearLayout) dialog.getDialog().findViewById(R.id.font_size_linear_layout);
		String[] sizes = activity.getResources().getStringArray(R.array.text_sizes);
		// The dialog shows one button per text_sizes entry.
		assertEquals(sizes.length, buttons.getChildCount());
		buttons.getChildAt(0).performClick();
		// Choosing the first entry must give fewer pages than before and set the book's font size
		// to that entry's number; the size survives a reopen.
		assertTrue(onBook(b -> b.getPageCount()) < pagesBefore);
		assertEquals(Double.parseDouble(sizes[0]), onBook(b -> b.getFontSize()), 0.0);

		closeReader();
		open(null);
		assertEquals(Double.parseDouble(sizes[0]), onBook(b -> b.getFontSize()), 0.0);
	}

	@Test
	public void reflowSwitchesPagingModeAndIsStored() throws Exception {
		ReadActivity activity = open(writePdf());
		// A PDF hides the font-size item, shows the paging-mode item, and starts in single-page
		// mode.
		assertFalse(menu(activity).findItem(R.id.read_font_size).isVisible());
		assertTrue(menu(activity).findItem(R.id.read_page_mode).isVisible());
		assertTrue(menu(activity).findItem(R.id.single_page).isChecked());
		pick(activity, R.id.flow_pages);
		settle();
		// Flowing pages is stored as reflow_enabled = 1 in the book row, restored on reopen with
		// its menu item checked, and switched back to 0 by single page.
		assertEquals(1, bookRow().getAsInteger("reflow_enabled").intValue());
		assertTrue(onBook(b -> b.inReflowedPDFMode()));
		closeReader();
		activity = open(null);
		assertTrue(onBook(b -> b.inReflowedPDFMode()));
		assertTrue(menu(activity).findItem(R.id.flow_pages).isChecked());
		pick(activity, R.id.single_page);
		settle();
		assertEquals(0, bookRow().getAsInteger("reflow_enabled").intValue());
		assertTrue(onBook(b -> b.inStandardPDFMode()));
	}

	@Test
	public void orientationLockIsSetAndRemembered() throws Exception {
		ReadActivity activity = open(writeEpub());
		// Pairs of menu item and the requested orientation it must set.
		int[][] choices = { { R.id.orientation_landscape, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE },
				{ R.id.orientation_portrait, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT },
				{ R.id.orientation_no_preference, ActivityInfo.SCREEN_ORIENTATION_SENSOR } };
		for (int[] choice : choices) {
			pick(activity, choice[0]);
			assertEquals(choice[1], activity.getRequestedOrientation());
		}
		// The last choice, landscape, must come back after a reopen, with its menu item checked.
		pick(activity, R.id.orientation_landscape);
		closeReader();
		activity = open(null);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertTrue(menu(activity).findItem(R.id.orientation_landscape).isChecked());
	}

	@Test
	public void zoomAndPanStayInBoundsAndAreSaved() throws Exception {
		ReadActivity activity = open(writePdf());
		int w = width(activity);
		int h = height(activity);
		// Zooming in far stops at five times the whole page
		pinch(activity, 10, h / 2f, 200, 2000);
		assertEquals(5.0f, bookRow().getAsFloat("zoom_level"), 0.0f);
		// Dragging far to the right and down stops at the page's left and top edges
		drag(activity, w / 2f, h / 2f, w / 2f + 3000, h / 2f + 3000);
		assertEquals(0, bookRow().getAsInteger("pan_x").intValue());
		assertEquals(0, bookRow().getAsInteger("pan_y").intValue());
		drag(activity, w / 2f, h / 2f, w / 2f - 3000, h / 2f - 3000);
		// and the opposite way at its right edge: the page, as wide as the screen at zoom 1, is 5 wide now
		assertEquals(-4 * w, bookRow().getAsInteger("pan_x"), 1);
		assertTrue(bookRow().getAsInteger("pan_y") < 0);
		// Zooming out as far as it goes stops at the whole page
		pinch(activity, 10, h / 2f, 2000, 200);
		assertEquals(1.0f, bookRow().getAsFloat("zoom_level"), 0.0f);
	}

	// ------------------------------------------------------------------ rules

	@Test
	public void checkForBookmarkOnPageMarksOnlyPagesHoldingOne() throws Exception {
		ReadActivity activity = open(writeEpub());
		// Jumps to page 2 only to read its start location, then jumps back to page 0 before any
		// tapping.
		String pageStart = onBook(b -> { b.jumpToPage(2); return b.getStartOfCurrentScreen(); });
		onBook(b -> { b.jumpToPage(0); return null; });
		ContentValues values = new ContentValues();
		values.put("bookmark_type", "bookmark");
		values.put("book_id", bookUri.getLastPathSegment());
		// Locations here are numeric strings, so the bookmark sits 3 past page 2's start, inside
		// page 2 but not at its start.
		values.put("start_location", String.valueOf(Integer.parseInt(pageStart) + 3));
		values.put("page_number", 2);
		app.getContentResolver().insert(Bookmarks.CONTENT_URI, values);
		// Three forward taps reach pages 1, 2 and 3, and only page 2 must show the bookmark state.
		tap(activity, width(activity) - 5, height(activity) / 2);
		assertFalse(current(activity).getBookmarkState());
		tap(activity, width(activity) - 5, height(activity) / 2);
		assertTrue(current(activity).getBookmarkState());
		tap(activity, width(activity) - 5, height(activity) / 2);
		assertFalse(current(activity).getBookmarkState());
	}

	@Test
	public void combineHighlightsJoinsNotesAndKeepsOneRow() throws Exception {
		ReadActivity activity = open(writeEpub());
		TextRange a = range("Morning");
		TextRange b = range("harbour");
		insertHighlight(a, "first");
		insertHighlight(b, "second");
		TextRange middle = range("crossed");
		// The overlapped list holds "harbour" before "Morning", yet the notes come out in reading
		// order.
		ArrayList<TextRange> overlapped = new ArrayList<TextRange>(List.of(b, a));
		assertTrue(activity.combineHighlights(overlapped, middle));
		assertEquals(1, bookmarkCount("highlight"));
		// The first listed highlight's row is rewritten to the union, its notes joined in reading order
		assertEquals("first\n\nsecond", bookmarkColumn("highlight", "note"));
		assertEquals("Morning light crossed the harbour", bookmarkColumn("highlight", "content"));
		// With no overlapped highlights there is nothing to combine, and the call returns false.
		assertFalse(activity.combineHighlights(new ArrayList<TextRange>(), middle));
	}

	// ------------------------------------------------------------------ opening and closing

	/** Opens the book as LibraryActivity does; a null file reopens the last one. */
	private ReadActivity open(File file) throws Exception {
		// With no file, the path comes back from the file_url of the last inserted row.
		final String path = (file != null) ? file.getAbsolutePath() : bookRow().getAsString("file_url");
		final float dpi = Math.min(app.getResources().getDisplayMetrics().xdpi, app.getResources().getDisplayMetrics().ydpi);
		// The book is built and loaded on the RMSDK executor, and the wait is capped at 30
		// seconds.
		app.currentBook = DLReaderApplication.submitRMSDKOperation(() -> {
			RMBook book = new RMBook(path, dpi);
			book.load();
			book.initializePageProgressionDirection();
			return book;
		}).get(30, TimeUnit.SECONDS);
		if (file != null) {
			ContentValues values = new ContentValues();
			values.put("file_name", file.getName());
			values.put("file_url", path);
			// Zero here lets the resume test see that opening the reader updated date_last_read.
			values.put("date_last_read", 0L);
			bookUri = app.getContentResolver().insert(Books.CONTENT_URI, values);
		}
		Intent intent = new Intent(app, ReadActivity.class);
		intent.putExtra("uri", bookUri);
		// setup takes the activity through create, start and resume, and settle runs what those
		// posted.
		reader = Robolectric.buildActivity(ReadActivity.class, intent).setup();
		settle();
		return reader.get();
	}

	private void closeReader() throws Exception {
		if (reader != null) {
			// finish comes before the lifecycle teardown, after which the test requires
			// app.currentBook to have been cleared.
			reader.get().finish();
			reader.pause().stop().destroy();
			reader = null;
			settle();
		}
		assertNull(app.currentBook);
	}

	// ------------------------------------------------------------------ gestures

	private static int width(Activity activity) {
		return activity.findViewById(R.id.book).getWidth();
	}

	private static int height(Activity activity) {
		return activity.findViewById(R.id.book).getHeight();
	}

	private static void dispatch(Activity activity, long down, int action, float x, float y) {
		// All events of one gesture share the DOWN's down time; each event is recycled once
		// dispatched.
		MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		activity.findViewById(R.id.book).dispatchTouchEvent(event);
		event.recycle();
	}

	private static void tap(Activity activity, float x, float y) throws Exception {
		long down = SystemClock.uptimeMillis();
		dispatch(activity, down, MotionEvent.ACTION_DOWN, x, y);
		// 50 ms between DOWN and UP keeps the press a tap; the 400 ms after lifting passes the
		// platform's 300 ms double-tap timeout, so a tap that waits for that timeout is acted on.
		idle(50);
		dispatch(activity, down, MotionEvent.ACTION_UP, x, y);
		idle(400);
		settle();
	}

	private static void swipe(Activity activity, float fromX, float toX, float y) throws Exception {
		drag(activity, fromX, y, toX, y);
	}

	private static void drag(Activity activity, float fromX, float fromY, float toX, float toY) throws Exception {
		long down = SystemClock.uptimeMillis();
		dispatch(activity, down, MotionEvent.ACTION_DOWN, fromX, fromY);
		// Ten evenly spaced moves 40 ms apart; from 800 to 100, for example, each step is 70 px.
		for (int i = 1; i <= 10; i++) {
			idle(40);
			dispatch(activity, down, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, fromY + (toY - fromY) * i / 10);
		}
		idle(300);
		dispatch(activity, down, MotionEvent.ACTION_UP, toX, toY);
		settle();
	}

	/** Holds the finger on one word, optionally drags it to another, and lifts it. */
	private static void longPress(Activity activity, RectF from, RectF to) throws Exception {
		long down = SystemClock.uptimeMillis();
		dispatch(activity, down, MotionEvent.ACTION_DOWN, from.centerX(), from.centerY());
		// A second's hold passes the platform's 500 ms long-press timeout, so the long touch
		// starts on the first word.
		idle(1000);
		settle();
		RectF end = from;
		if (to != null) {
			dispatch(activity, down, MotionEvent.ACTION_MOVE, to.centerX(), to.centerY());
			settle();
			end = to;
		}
		dispatch(activity, down, MotionEvent.ACTION_UP, end.centerX(), end.centerY());
		settle();
	}

	/** One finger held at (x, y), a second one moved from span to endSpan to its right. */
	private static void pinch(Activity activity, float x, float y, float span, float endSpan) throws Exception {
		long down = SystemClock.uptimeMillis();
		View view = activity.findViewById(R.id.book);
		view.dispatchTouchEvent(pointers(down, MotionEvent.ACTION_DOWN, x, y, span, 1));
		// The pointer index is shifted into the action so the second finger, index 1, is the one
		// going down; the same encoding lifts it again.
		view.dispatchTouchEvent(pointers(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, span, 2));
		for (int i = 1; i <= 10; i++) {
			// Ten 20 ms steps; from a span of 200 to 2000 the span grows 180 px per step.
			idle(20);
			view.dispatchTouchEvent(pointers(down, MotionEvent.ACTION_MOVE, x, y, span + (endSpan - span) * i / 10, 2));
		}
		view.dispatchTouchEvent(pointers(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, endSpan, 2));
		view.dispatchTouchEvent(pointers(down, MotionEvent.ACTION_UP, x, y, endSpan, 1));
		settle();
	}

	private static MotionEvent pointers(long down, int action, float x, float y, float span, int count) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			// Pointer i sits i spans to the right of (x, y), so with two pointers the first is
			// fixed and the second carries the span.
			coords[i].x = x + i * span;
			coords[i].y = y;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// Beyond the pointers: meta state and button state 0, precision 1 on both axes, and
		// device, edge flags, source and flags 0.
		return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private static PopupWindow popup() {
		// The latest popup window the application has shown, which is the reader's selection or
		// highlight bar.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private static List<String> popupItems() {
		List<String> items = new ArrayList<String>();
		// Each child of the bar is a Button, read in display order.
		ViewGroup bar = (ViewGroup) popup().getContentView();
		for (int i = 0; i < bar.getChildCount(); i++) {
			items.add(((Button) bar.getChildAt(i)).getText().toString());
		}
		return items;
	}

	private static void clickPopup(String title) throws Exception {
		// Clicks the button whose text matches; a missing action fails the test with its title.
		assertTrue(popup().isShowing());
		ViewGroup bar = (ViewGroup) popup().getContentView();
		for (int i = 0; i < bar.getChildCount(); i++) {
			if (((Button) bar.getChildAt(i)).getText().toString().equals(title)) {
				bar.getChildAt(i).performClick();
				settle();
				return;
			}
		}
		throw new AssertionError(title + " not offered");
	}

	/** Opens the row's context menu and picks the item. */
	private static void contextMenu(ListView list, int position, int itemId) throws Exception {
		// Robolectric shows the context menu as an AlertDialog whose list items are the MenuItems,
		// so the wanted item is found by its id and clicked.
		list.showContextMenuForChild(list.getChildAt(position));
		settle();
		android.app.Dialog menuDialog = ShadowDialog.getLatestDialog();
		ListView items = ((android.app.AlertDialog) menuDialog).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (((android.view.MenuItem) items.getItemAtPosition(i)).getItemId() == itemId) {
				items.performItemClick(items.getChildAt(i), i, items.getItemIdAtPosition(i));
				settle();
				return;
			}
		}
		throw new AssertionError("no context menu item " + itemId);
	}

	private static void draw(Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Draws the whole decor view into an offscreen bitmap of its own size, which runs the
		// reader's page drawing.
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		settle();
	}

	private void returnResult(ReadActivity activity, Activity child) throws Exception {
		// The child must have finished; its result code and data are delivered to the reader
		// together with the child's start intent.
		assertTrue(child.isFinishing());
		shadowOf(activity).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
		settle();
	}

	private static void pick(ReadActivity activity, int itemId) {
		// A menu item with only an id, sent straight to the handler without inflating the menu.
		activity.onOptionsItemSelected(new RoboMenuItem(itemId));
	}

	private static void idle(long millis) {
		// Advances the main looper clock by the given time and runs whatever becomes due.
		ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	private static Menu menu(ReadActivity activity) {
		// A fresh menu on each call, so visibility and checked state reflect the activity's
		// current settings.
		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	/** Lets the RMSDK executor finish its work, then runs what it posted to the UI thread. */
	private static void settle() throws Exception {
		TestHost.settle(3);
	}

	// ------------------------------------------------------------------ the book and its rows

	private <T> T onBook(final BookCall<T> call) throws Exception {
		// The book is captured when the call is made, then used on the RMSDK executor with a
		// 30-second wait.
		final RMBook book = app.currentBook;
		return DLReaderApplication.submitRMSDKOperation(new Callable<T>() {
			public T call() throws Exception {
				return call.call(book);
			}
		}).get(30, TimeUnit.SECONDS);
	}

	/**
	 * Like a Callable that takes the book, so lambdas may throw checked exceptions.
	 */
	private interface BookCall<T> {
		T call(RMBook book) throws Exception;
	}

	private int page() throws Exception {
		return onBook(b -> b.getCurrentPageNumber());
	}

	private static ReadActivity.PageView current(ReadActivity activity) {
		// The PageTurner's current view; its m_pageLocation is the start of the page on screen.
		return ((PageTurner) activity.findViewById(R.id.book)).getCurrentView();
	}

	private String screenText(ReadActivity activity) throws Exception {
		final String start = current(activity).m_pageLocation;
		// Text from the displayed page's start to the end of the current screen.
		return onBook(b -> b.getTextAtLocation(start, b.getEndOfCurrentScreen()));
	}

	/** The range of the first occurrence of the word in the book. */
	private TextRange range(String word) throws Exception {
		String[] found = onBook(b -> b.findText(null, word));
		return new TextRange(found[0], found[1]);
	}

	/** The word's box on the screen. */
	private RectF word(String word) throws Exception {
		final TextRange range = range(word);
		// Only the first box is used; for a word that breaks across lines it covers its first
		// part.
		return onBook(b -> b.getTextBoxes(range.getStartLocation(), range.getEndLocation()).get(0));
	}

	private RectF link(int type) throws Exception {
		// First link of the given type on the current page, tapped through its first rectangle.
		for (RMLinkInfo link : onBook(b -> b.getPageLinks())) {
			if (link.getType() == type) {
				return link.getRects()[0];
			}
		}
		throw new AssertionError("no link of type " + type);
	}

	private void insertHighlight(TextRange range, String note) throws Exception {
		ContentValues values = new ContentValues();
		values.put("bookmark_type", "highlight");
		values.put("book_id", bookUri.getLastPathSegment());
		values.put("start_location", range.getStartLocation());
		values.put("end_location", range.getEndLocation());
		// Page 0, since every word these tests highlight is on the first page.
		values.put("page_number", 0);
		values.put("note", note);
		app.getContentResolver().insert(Bookmarks.CONTENT_URI, values);
	}

	/** The texts of the book's highlights, in reading order. */
	private List<String> highlights() throws Exception {
		List<String> texts = new ArrayList<String>();
		try (Cursor c = app.getContentResolver().query(Bookmarks.CONTENT_URI, null, "book_id=? AND bookmark_type=?",
				new String[] { bookUri.getLastPathSegment(), "highlight" }, "CAST(start_location AS INTEGER)")) {
			while (c.moveToNext()) {
				String start = c.getString(c.getColumnIndexOrThrow("start_location"));
				String end = c.getString(c.getColumnIndexOrThrow("end_location"));
				texts.add(onBook(b -> b.getTextAtLocation(start, end)));
			}
		}
		return texts;
	}

	private int bookmarkCount(String type) {
		try (Cursor c = app.getContentResolver().query(Bookmarks.CONTENT_URI, null, "book_id=? AND bookmark_type=?",
				new String[] { bookUri.getLastPathSegment(), type }, null)) {
			// Counts only this book's rows of the given type.
			return c.getCount();
		}
	}

	private String bookmarkColumn(String type, String column) {
		try (Cursor c = app.getContentResolver().query(Bookmarks.CONTENT_URI, null, "book_id=? AND bookmark_type=?",
				new String[] { bookUri.getLastPathSegment(), type }, null)) {
			// Fails when no row of that type exists; with several rows, the first one in query
			// order is read.
			assertTrue(c.moveToFirst());
			return c.getString(c.getColumnIndexOrThrow(column));
		}
	}

	private static String type(ListView list, int position) {
		// The list's items are cursors positioned at their row.
		Cursor c = (Cursor) list.getItemAtPosition(position);
		return c.getString(c.getColumnIndexOrThrow("bookmark_type"));
	}

	private ContentValues bookRow() {
		ContentValues values = new ContentValues();
		// Reads the single row behind the books/# Uri into ContentValues, whose getters convert
		// the column values.
		try (Cursor c = app.getContentResolver().query(bookUri, null, null, null, null)) {
			assertTrue(c.moveToFirst());
			android.database.DatabaseUtils.cursorRowToContentValues(c, values);
		}
		return values;
	}

	// ------------------------------------------------------------------ test books

	/** Three chapters in an NCX table of contents; chapter one links to chapter three and to the web. */
	private File writeEpub() throws Exception {
		File file = tmp.newFile("harbour.epub");
		StringBuilder filler = new StringBuilder();
		// Twelve numbered filler sentences make each chapter run over several pages.
		for (int i = 0; i < 12; i++) {
			filler.append("Ships came and went with the tide number ").append(i).append(". ");
		}
		// Chapter one holds an in-book link to chapter three and a link to the web, followed by
		// the filler; the NCX lists the three chapter titles.
		Files.write(file.toPath(), TestFiles.epub("Harbour", "Chapter One", "<p>" + CH1 + "<a href=\"c3.xhtml\">Go far</a> or"
				+ " <a href=\"http://example.invalid/lamps\">read about lamps</a>. " + filler + "</p>",
				"Chapter Two", "<p>" + filler + "</p>", "Chapter Three", "<p>" + CH3 + filler + "</p>"));
		return file;
	}

	/** Two pages of text and no outline. */
	private File writePdf() throws Exception {
		File file = tmp.newFile("tides.pdf");
		// The document is closed by try-with-resources once it has been saved.
		try (PDDocument document = TestFiles.pdf(14, "Tide table page 1 lists the high and low water times.",
				"Tide table page 2 lists the high and low water times.")) {
			document.save(file);
		}
		return file;
	}
}
