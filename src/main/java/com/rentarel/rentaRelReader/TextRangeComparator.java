package com.rentarel.rentaRelReader;

import java.util.Comparator;

/**
 * Orders text ranges by their start location in the book, then by their end location.
 */
public class TextRangeComparator<T extends TextRange> implements Comparator<T> {
	private final RMBookAdapter mBookAdapter;

	public TextRangeComparator(RMBookAdapter bookAdapter) {
		mBookAdapter = bookAdapter;
	}

	@Override
	public int compare(T a, T b) {
		int result = mBookAdapter.compareLocations(a.getStartLocation(), b.getStartLocation());
		if (result == 0) {
			result = mBookAdapter.compareLocations(a.getEndLocation(), b.getEndLocation());
		}
		return result;
	}
}
