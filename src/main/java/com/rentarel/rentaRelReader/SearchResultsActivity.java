/*
 * Searches the open book's text and lists every match. onCreate builds the list with a header row
 * for the match count and, for an ACTION_SEARCH intent, calls search. search runs findAll on the
 * RMSDK executor and posts showResults back to the UI thread. findAll collects each match with
 * findText, then gives it a one-line context snippet taken from the text between neighbouring
 * matches or, at either end of the book, from readText. Tapping a row ends the activity with the
 * match's start and end locations.
 */
package com.rentarel.rentaRelReader;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rentarel.rentaRelReader.jni.RMBook;
import com.rentarel.rentaRelReader.jni.RMContentIterator;
import com.rentarel.rentaRelReader.jni.RMContentIteratorFlags;
import com.rentarel.rentaRelReader.jni.RMLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists every match of the search query (Intent.ACTION_SEARCH, SearchManager.QUERY) in the open
 * book (DLReaderApplication.currentBook). Picking a match returns SearchResult=true with its
 * StartLocation and EndLocation.
 */
public class SearchResultsActivity extends Activity {

	/** Characters of the book text shown on each side of a match */
	private static final int CONTEXT_CHARS = 30;

	private ListView m_resultList;
	private TextView m_resultCount;

	private class SearchResultAdapter extends ArrayAdapter<SearchResult> {
		SearchResultAdapter(Context context, List<SearchResult> results) {
			super(context, R.layout.searchresultitem, results);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// ListView passes a recycled row when it has one; a new row is inflated only when it
			// has none, and it is not attached to the parent because the list adds it itself.
			if (row == null) {
				row = LayoutInflater.from(getContext()).inflate(R.layout.searchresultitem, parent, false);
			}
			// Page numbers are stored 0-based, so the row shows the page plus one; an unknown page
			// (-1) shows as 0.
			SearchResult result = getItem(position);
			((TextView) row.findViewById(R.id.search_result_context)).setText(result.getContext());
			((TextView) row.findViewById(R.id.search_result_page_number)).setText(
					String.valueOf(result.getPageNumber() + 1));
			return row;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searchresultlist);
		m_resultList = (ListView) findViewById(R.id.list_search_results);
		m_resultCount = (TextView) getLayoutInflater().inflate(R.layout.searchheaderfooter, m_resultList, false);
		// The header row is added as not selectable, so tapping it does not trigger the click
		// listener.
		m_resultList.addHeaderView(m_resultCount, null, false);
		m_resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position counts the header row, so the match is read through getItemAtPosition,
				// which skips the header, and not by indexing the results list.
				SearchResult result = (SearchResult) parent.getItemAtPosition(position);
				Intent data = new Intent();
				data.putExtra("SearchResult", true);
				data.putExtra("StartLocation", result.getStartLocation());
				data.putExtra("EndLocation", result.getEndLocation());
				setResult(RESULT_OK, data);
				finish();
			}
		});

		Intent intent = getIntent();
		// Any other action leaves the list without an adapter and the header text unchanged.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			search(intent.getStringExtra(SearchManager.QUERY));
		}
	}

	/**
	 * Finds the matches on the RMSDK executor, then fills the list on the UI thread.
	 */
	private void search(final String query) {
		final RMBook book = ((DLReaderApplication) getApplication()).currentBook;
		Runnable findAll = new Runnable() {
			public void run() {
				final List<SearchResult> results = new ArrayList<SearchResult>();
				// A missing book or an empty query gives an empty list, which showResults still
				// reports as no matches.
				if (book != null && !TextUtils.isEmpty(query)) {
					results.addAll(findAll(book, query));
				}
				// Views may only be touched on the UI thread, so the results are handed back
				// there.
				runOnUiThread(new Runnable() {
					public void run() {
						showResults(results);
					}
				});
			}
		};
		DLReaderApplication.submitRMSDKOperation(findAll);
	}

	/**
	 * Every match in book order, each search starting at the end of the previous match. The
	 * context of a match is the match with up to CONTEXT_CHARS of the book's text on each side,
	 * bounded by the neighbouring matches and the book's ends.
	 */
	static List<SearchResult> findAll(RMBook book, String query) {
		List<String[]> ranges = new ArrayList<String[]>();
		// from is null for the first findText call and then the end of the last match, so each
		// search resumes after the previous match and matches come in book order; the loop ends
		// when findText returns null.
		String from = null;
		String[] range;
		while ((range = book.findText(from, query)) != null) {
			ranges.add(range);
			from = range[1];
		}

		List<SearchResult> results = new ArrayList<SearchResult>();
		for (int i = 0; i < ranges.size(); i++) {
			String start = ranges.get(i)[0];
			String end = ranges.get(i)[1];
			StringBuilder context = new StringBuilder();
			// Between two matches only the text separating them is used, so a snippet never
			// repeats a neighbouring match; the first match reads backward from its start instead.
			String before = (i > 0) ? book.getTextAtLocation(ranges.get(i - 1)[1], start)
					: readText(book, start, false);
			// Keeps the last CONTEXT_CHARS characters: 50 characters become substring(20), the
			// last 30; 10 characters give max(0, -20) = 0, all of them.
			context.append(before.substring(Math.max(0, before.length() - CONTEXT_CHARS)));
			context.append(book.getTextAtLocation(start, end));
			String after = (i < ranges.size() - 1) ? book.getTextAtLocation(end, ranges.get(i + 1)[0])
					: readText(book, end, true);
			context.append(after.substring(0, Math.min(after.length(), CONTEXT_CHARS)));
			// Runs of whitespace, line breaks included, become one space so the snippet fits a
			// single row.
			String text = context.toString().replaceAll("\\s+", " ").trim();
			results.add(new SearchResult(start, end, book.getPageNumberForLocation(start), text));
		}
		return results;
	}

	/** Up to CONTEXT_CHARS of the book's text after (forward) or before the location. */
	private static String readText(RMBook book, String location, boolean forward) {
		RMLocation from = book.getLocationFromBookmark(location);
		RMContentIterator iterator = book.getContentIterator(from);
		StringBuilder text = new StringBuilder();
		// Each step adds the whole string the iterator returns, so the text can pass
		// CONTEXT_CHARS; both callers cut it to size. An empty string ends the walk at the book's
		// edge.
		while (text.length() < CONTEXT_CHARS) {
			String c = forward ? iterator.next(RMContentIteratorFlags.NONE)
					: iterator.previous(RMContentIteratorFlags.NONE);
			if (c.isEmpty()) {
				break;
			}
			// Text read backward goes in at the front, so the result stays in reading order.
			text.insert(forward ? text.length() : 0, c);
		}
		// The iterator and the location are native objects made here, so they are released before
		// returning.
		iterator.release();
		from.release();
		return text.toString();
	}

	private void showResults(List<SearchResult> results) {
		// The header gets the singular text for one match and the count-formatted text for two or
		// more.
		if (results.isEmpty()) {
			m_resultCount.setText(R.string.no_matches_found);
		} else if (results.size() == 1) {
			m_resultCount.setText(R.string.found_one_match);
		} else {
			m_resultCount.setText(getString(R.string.found_matches, results.size()));
		}
		m_resultList.setAdapter(new SearchResultAdapter(this, results));
	}
}
