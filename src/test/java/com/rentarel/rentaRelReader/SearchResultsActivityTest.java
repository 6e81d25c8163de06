package com.rentarel.rentaRelReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rentarel.rentaRelReader.jni.RMBook;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipOutputStream;

/**
 * SearchResultsActivity started the way ReadActivity starts it, on a real tiny EPUB opened as
 * DLReaderApplication.currentBook: every case-insensitive match listed with its context.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchResultsActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private DLReaderApplication app;

	@Before
	public void openBook() throws Exception {
		app = (DLReaderApplication) RuntimeEnvironment.getApplication();
		app.initializeRMSDK();
		final File epub = writeEpub(tmp.newFile("tiny.epub"));
		app.currentBook = DLReaderApplication.submitRMSDKOperation(() -> {
			RMBook book = new RMBook(epub.getAbsolutePath(), 160f);
			book.load();
			return book;
		}).get();
	}

	@After
	public void closeBook() throws Exception {
		final RMBook book = app.currentBook;
		app.currentBook = null;
		DLReaderApplication.submitRMSDKOperation(() -> book.close()).get();
	}

	@Test
	public void searchListsEveryMatchAndPickReturnsIt() throws Exception {
		SearchResultsActivity search = startSearch("FOX");
		ListView list = (ListView) search.findViewById(R.id.list_search_results);
		ListAdapter results = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		assertEquals(search.getString(R.string.found_matches, 3), header(search));
		assertEquals(3, results.getCount());
		assertTrue(((SearchResult) results.getItem(1)).getContext().contains("Another fox sleeps"));

		final SearchResult third = (SearchResult) results.getItem(2);
		list.performItemClick(null, list.getHeaderViewsCount() + 2, 0);
		Intent data = shadowOf(search).getResultIntent();
		assertTrue(data.getBooleanExtra("SearchResult", false));
		assertEquals(third.getStartLocation(), data.getExtras().getString("StartLocation"));
		assertEquals(third.getEndLocation(), data.getExtras().getString("EndLocation"));
		String found = DLReaderApplication.submitRMSDKOperation(
				() -> app.currentBook.getTextAtLocation(third.getStartLocation(), third.getEndLocation())).get();
		assertEquals("fox", found.toLowerCase());
		assertTrue(search.isFinishing());
	}

	private SearchResultsActivity startSearch(String query) throws Exception {
		Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
		SearchResultsActivity search = Robolectric.buildActivity(SearchResultsActivity.class, intent).setup().get();
		settle();
		return search;
	}

	private static String header(Activity activity) {
		return ((TextView) activity.findViewById(R.id.number_of_search_results)).getText().toString();
	}

	/** Lets the RMSDK executor finish the queued work, then runs what it posted to the UI thread. */
	private static void settle() throws Exception {
		TestHost.settle(1);
	}

	private static File writeEpub(File file) throws Exception {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			TestFiles.putStoredMimetype(zip);
			TestFiles.put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\""
					+ " xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
					+ "<rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/>"
					+ "</rootfiles></container>");
			TestFiles.put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\""
					+ " version=\"2.0\" unique-identifier=\"id\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
					+ "<dc:title>Tiny</dc:title><dc:identifier id=\"id\">tiny-1</dc:identifier><dc:language>en</dc:language>"
					+ "</metadata><manifest>"
					+ "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
					+ "<item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/>"
					+ "<item id=\"c2\" href=\"c2.xhtml\" media-type=\"application/xhtml+xml\"/>"
					+ "</manifest><spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>");
			TestFiles.put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\""
					+ " version=\"2005-1\"><navMap>"
					+ "<navPoint id=\"n1\" playOrder=\"1\"><navLabel><text>Chapter One</text></navLabel><content src=\"c1.xhtml\"/></navPoint>"
					+ "<navPoint id=\"n2\" playOrder=\"2\"><navLabel><text>Chapter Two</text></navLabel><content src=\"c2.xhtml\"/></navPoint>"
					+ "</navMap></ncx>");
			TestFiles.put(zip, "OEBPS/c1.xhtml", chapter("Chapter One", "The quick brown fox jumps. Another fox sleeps."));
			TestFiles.put(zip, "OEBPS/c2.xhtml", chapter("Chapter Two", "A red Fox runs home."));
		}
		return file;
	}

	private static String chapter(String title, String text) {
		return "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + title
				+ "</title></head><body><h1>" + title + "</h1><p>" + text + "</p></body></html>";
	}
}
