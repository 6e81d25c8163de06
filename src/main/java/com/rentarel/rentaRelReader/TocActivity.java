package com.rentarel.rentaRelReader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rentarel.rentaRelReader.jni.RMBook;
import com.rentarel.rentaRelReader.jni.RMTocItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the table of contents of the open book (DLReaderApplication.currentBook), each entry
 * indented by its depth. Picking an entry returns its location under "Location" with RESULT_OK.
 */
public class TocActivity extends Activity {

	private static final String LOCATION = "Location";
	/** Left padding per level of the tree, in dp */
	private static final int INDENT_DP = 20;

	private ListView m_tocList;

	/** One row of the flattened tree */
	static class TocEntry {
		final String title;
		final String location;
		final int depth;

		TocEntry(String title, String location, int depth) {
			this.title = title;
			this.location = location;
			this.depth = depth;
		}

		@Override
		public String toString() {
			return title;
		}
	}

	private class TocAdapter extends ArrayAdapter<TocEntry> {
		private final int m_indent;

		TocAdapter(Context context, List<TocEntry> entries) {
			super(context, R.layout.tocitem, R.id.toc_item_title, entries);
			m_indent = Math.round(INDENT_DP * context.getResources().getDisplayMetrics().density);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = super.getView(position, convertView, parent);
			TextView title = (TextView) row.findViewById(R.id.toc_item_title);
			title.setPadding(m_indent * (getItem(position).depth + 1), title.getPaddingTop(),
					title.getPaddingRight(), title.getPaddingBottom());
			return row;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.toc);
		m_tocList = (ListView) findViewById(R.id.tocTree);
		m_tocList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TocEntry entry = (TocEntry) parent.getItemAtPosition(position);
				Intent result = new Intent();
				result.putExtra(LOCATION, entry.location);
				setResult(RESULT_OK, result);
				finish();
			}
		});

		final RMBook book = ((DLReaderApplication) getApplication()).currentBook;
		// The TOC items belong to the book, so they are read on the RMSDK executor like every other
		// book call; the list is filled on the UI thread.
		Runnable readToc = new Runnable() {
			public void run() {
				final List<TocEntry> entries = new ArrayList<TocEntry>();
				if (book != null) {
					RMTocItem root = book.getRootOfToc();
					if (root != null) {
						addChildren(root, 0, entries);
					}
				}
				runOnUiThread(new Runnable() {
					public void run() {
						m_tocList.setAdapter(new TocAdapter(TocActivity.this, entries));
					}
				});
			}
		};
		DLReaderApplication.submitRMSDKOperation(readToc);
	}

	/**
	 * Appends the children of the item, each followed by its own subtree (depth first).
	 */
	private static void addChildren(RMTocItem item, int depth, List<TocEntry> entries) {
		int count = item.getChildCount();
		for (int i = 0; i < count; i++) {
			RMTocItem child = item.getChild(i);
			entries.add(new TocEntry(child.getTitle(), child.getLocation(), depth));
			addChildren(child, depth + 1, entries);
		}
	}
}
