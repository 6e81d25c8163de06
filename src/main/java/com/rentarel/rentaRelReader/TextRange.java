package com.rentarel.rentaRelReader;

/**
 * A range of a book's text from a start location up to (not including) an end location.
 */
public class TextRange {

	/** How one range (the second) covers another (the first). */
	public enum SetComparison {
		/** No text in common. */
		Disjoint,
		/** Some text in common, each also has text of its own. */
		Intersection,
		/** The second lies inside the first and is smaller. */
		Subset,
		/** Both cover the same text. */
		Equivalent,
		/** The second covers all of the first and more. */
		Superset
	}

	private final String mStartLocation;
	private final String mEndLocation;

	public TextRange(String startLocation, String endLocation) {
		mStartLocation = startLocation;
		mEndLocation = endLocation;
	}

	public String getStartLocation() {
		return mStartLocation;
	}

	public String getEndLocation() {
		return mEndLocation;
	}

	/** The range from the earlier start to the later end of the two. */
	public static TextRange union(RMBookAdapter book, TextRange a, TextRange b) {
		String start = (book.compareLocations(a.mStartLocation, b.mStartLocation) <= 0) ? a.mStartLocation : b.mStartLocation;
		String end = (book.compareLocations(a.mEndLocation, b.mEndLocation) >= 0) ? a.mEndLocation : b.mEndLocation;
		return new TextRange(start, end);
	}

	/** True when the two ranges share some text. */
	public static boolean intersects(RMBookAdapter book, TextRange a, TextRange b) {
		return book.compareLocations(a.mStartLocation, b.mEndLocation) < 0
				&& book.compareLocations(b.mStartLocation, a.mEndLocation) < 0;
	}

	/** How the selection covers the highlight. */
	public static SetComparison compareSets(RMBookAdapter book, TextRange highlight, TextRange selection) {
		if (!intersects(book, highlight, selection)) {
			return SetComparison.Disjoint;
		}
		int starts = book.compareLocations(selection.mStartLocation, highlight.mStartLocation);
		int ends = book.compareLocations(selection.mEndLocation, highlight.mEndLocation);
		if (starts == 0 && ends == 0) {
			return SetComparison.Equivalent;
		}
		if (starts <= 0 && ends >= 0) {
			return SetComparison.Superset;
		}
		if (starts >= 0 && ends <= 0) {
			return SetComparison.Subset;
		}
		return SetComparison.Intersection;
	}
}
