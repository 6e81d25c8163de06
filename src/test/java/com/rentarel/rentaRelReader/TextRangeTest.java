/*
 * Builds a two-chapter EPUB in the app's cache folder, loads it as an RMBook wrapped in an
 * RMBookAdapter, and checks how TextRange and TextRangeComparator combine, compare and order
 * ranges of its text. Every range comes from word(), which runs the search screen's findAll on the
 * RMSDK executor, and is read back as text through the adapter, so the expected strings show the
 * book's text as the reader sees it. setUp gives each test a fresh book, and tearDown closes it
 * and deletes the file. Other tests cover hit testing with content iterators, nested calls on the
 * RMSDK thread and bookmarks that are not locations.
 */
package com.rentarel.rentaRelReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.text.TextUtils;

import com.rentarel.rentaRelReader.jni.RMBook;
import com.rentarel.rentaRelReader.jni.RMContentIterator;
import com.rentarel.rentaRelReader.jni.RMContentIteratorFlags;
import com.rentarel.rentaRelReader.jni.RMHitTestFlags;
import com.rentarel.rentaRelReader.jni.RMLocation;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Text ranges of a real EPUB built here, as the reader combines highlights and selections.
 */
@RunWith(RobolectricTestRunner.class)
public class TextRangeTest {

	private File mEpub;
	private RMBook mBook;
	private RMBookAdapter mAdapter;

	@Before
	public void setUp() throws Exception {
		mEpub = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ranges.epub");
		// The three spaces and the <b> inside "paragraph" check that white space reads back as one
		// space and that an inline tag leaves no gap ("Second paragraph").
		Files.write(mEpub.toPath(), TestFiles.epub("Ranges", "One", "<p>Alpha beta   gamma.</p><p>Second <b>para</b>graph</p>",
				"Two", "<p>Delta epsilon</p>"));
		mBook = new RMBook(mEpub.getAbsolutePath(), 160);
		mBook.load();
		// Fails every test early when the built book does not load, before the adapter is made.
		assertTrue(mBook.isLoaded());
		mAdapter = new RMBookAdapter(mBook);
	}

	@After
	public void tearDown() {
		mBook.close();
		mEpub.delete();
	}

	/** The range of the first match of word, found the way the search screen finds it. */
	private TextRange word(String word) throws Exception {
		// Search runs as an RMSDK operation and is bounded to 5 s; get(0) throws when the word has
		// no match, failing the test. Matching ignores case: "alpha" finds "Alpha".
		Future<List<SearchResult>> results = DLReaderApplication.submitRMSDKOperation(() -> SearchResultsActivity.findAll(mBook, word));
		return results.get(5, TimeUnit.SECONDS).get(0);
	}

	private String text(TextRange range) {
		return mAdapter.getTextAtLocation(range.getStartLocation(), range.getEndLocation());
	}

	@Test
	public void unionSpansFromTheFirstStartToTheLastEnd() throws Exception {
		// The arguments are out of reading order, yet the union still runs from the start of
		// "Alpha" to the end of "gamma".
		TextRange union = TextRange.union(mAdapter, word("gamma"), word("alpha"));
		assertEquals("Alpha beta gamma", text(union));
		// A union across chapters keeps the block breaks and the second chapter's title line:
		// "Second paragraph", "Two", "Delta".
		assertEquals("Second paragraph\nTwo\nDelta", text(TextRange.union(mAdapter, word("delta"), word("second"))));
	}

	@Test
	public void rangesIntersectOnlyWhenTheyShareText() throws Exception {
		TextRange alphaBeta = TextRange.union(mAdapter, word("alpha"), word("beta"));
		TextRange betaGamma = TextRange.union(mAdapter, word("beta"), word("gamma"));
		assertTrue(TextRange.intersects(mAdapter, alphaBeta, betaGamma));
		// Neighbouring words are separated by a space, so their ranges share no character.
		assertFalse(TextRange.intersects(mAdapter, word("alpha"), word("beta")));
		// Ranges that only touch share no character
		TextRange space = new TextRange(word("alpha").getEndLocation(), word("beta").getStartLocation());
		assertFalse(TextRange.intersects(mAdapter, word("alpha"), space));
	}

	@Test
	public void compareSetsDescribesTheSelectionAgainstTheHighlight() throws Exception {
		TextRange sentence = TextRange.union(mAdapter, word("alpha"), word("gamma"));
		TextRange alphaBeta = TextRange.union(mAdapter, word("alpha"), word("beta"));
		TextRange betaGamma = TextRange.union(mAdapter, word("beta"), word("gamma"));
		// The result describes the second range against the first: "beta" lies inside the
		// sentence, giving Subset, and the swapped call at 224 gives Superset.
		assertEquals(TextRange.SetComparison.Subset, TextRange.compareSets(mAdapter, sentence, word("beta")));
		assertEquals(TextRange.SetComparison.Superset, TextRange.compareSets(mAdapter, word("beta"), sentence));
		// A new range built from the same two locations counts as Equivalent, so comparison goes
		// by locations, not by object identity.
		assertEquals(TextRange.SetComparison.Equivalent, TextRange.compareSets(mAdapter, sentence,
				new TextRange(sentence.getStartLocation(), sentence.getEndLocation())));
		assertEquals(TextRange.SetComparison.Intersection, TextRange.compareSets(mAdapter, alphaBeta, betaGamma));
		assertEquals(TextRange.SetComparison.Disjoint, TextRange.compareSets(mAdapter, word("alpha"), word("delta")));
	}

	@Test
	public void comparatorOrdersHighlightsInReadingOrder() throws Exception {
		// The TreeSet drops elements the comparator calls equal, so the second "alpha" leaves a
		// single "Alpha"; "Alpha" comes before "Alpha beta" because they share a start and the
		// shorter one ends first.
		TreeSet<TextRange> sorted = new TreeSet<TextRange>(new TextRangeComparator<TextRange>(mAdapter));
		sorted.add(word("delta"));
		sorted.add(word("beta"));
		sorted.add(TextRange.union(mAdapter, word("alpha"), word("beta")));
		sorted.add(word("alpha"));
		sorted.add(word("alpha"));
		List<String> texts = new ArrayList<String>();
		for (TextRange range : sorted) {
			texts.add(text(range));
		}
		assertEquals("[Alpha, Alpha beta, beta, Delta]", texts.toString());
	}

	/** Walks out from the hit point over letters and digits, as ReadActivity selects a word. */
	@Test
	public void wordUnderAPointIsFoundThroughTheAdapters() throws Exception {
		// The renderer is created before text boxes and hit tests are asked for.
		mAdapter.createRenderer();
		ArrayList<RectF> boxes = mAdapter.getTextBoxes(word("gamma"), false);
		assertEquals(1, boxes.size());
		RectF box = boxes.get(0);
		// The point lies 70% across the word, past its first letter, so the walks below must move
		// both backwards and forwards to find the word's edges.
		String hit = mAdapter.hitTest(box.left + box.width() * 0.7f, box.centerY(), RMHitTestFlags.NONE);
		RMLocation hitLocation = mAdapter.getLocationFromBookmark(hit);

		RMContentIterator back = mAdapter.getContentIterator(hitLocation);
		String character;
		do {
			character = RMContentIteratorThreadAdapter.previous(back, RMContentIteratorFlags.NONE);
		} while (!TextUtils.isEmpty(character) && Character.isLetterOrDigit(character.charAt(0)));
		RMContentIterator forward = mAdapter.getContentIterator(hitLocation);
		do {
			character = RMContentIteratorThreadAdapter.next(forward, RMContentIteratorFlags.NONE);
		} while (!TextUtils.isEmpty(character) && Character.isLetterOrDigit(character.charAt(0)));
		RMLocation start = RMContentIteratorThreadAdapter.getCurrentLocation(back);
		RMLocation end = RMContentIteratorThreadAdapter.getCurrentLocation(forward);

		// The two walks stop where the test expects exactly "gamma" to lie between them.
		assertTrue(RMLocationThreadAdapter.compareTo(start, end) < 0);
		assertEquals("gamma", text(new TextRange(RMLocationThreadAdapter.getBookmark(start),
				RMLocationThreadAdapter.getBookmark(end))));
		// A point 1000 units below the word hits no character and gives an empty string.
		assertEquals("", mAdapter.hitTest(box.left, box.bottom + 1000, RMHitTestFlags.NONE));
	}

	@Test
	public void adapterCalledOnTheRMSDKThreadRunsThereWithoutWaiting() throws Exception {
		int pages = mAdapter.getPageCount();
		// The adapter is called from inside an RMSDK task; the 5 s bound fails the test if that
		// call waits on the very thread it runs on.
		Future<Integer> nested = DLReaderApplication.submitRMSDKOperation(() -> mAdapter.getPageCount());
		assertEquals(pages, (int) nested.get(5, TimeUnit.SECONDS));
	}

	@Test
	public void invalidBookmarkHasNoLocation() {
		// A bookmark that is not a number has no location; the next line covers a number past the
		// end of the book.
		assertEquals(null, mAdapter.getLocationFromBookmark("chapter-3"));
		assertEquals(null, mAdapter.getLocationFromBookmark("999999"));
	}
}
