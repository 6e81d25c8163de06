package com.rentarel.rentaRelReader;

/**
 * A match found by a search: its text range, the 0-based page it starts on (-1 when unknown) and
 * the text around it (null when unknown).
 */
public class SearchResult extends TextRange {
	private final int mPageNumber;
	private final String mContext;

	public SearchResult(String startLocation, String endLocation, int pageNumber, String context) {
		super(startLocation, endLocation);
		mPageNumber = pageNumber;
		mContext = context;
	}

	public int getPageNumber() {
		return mPageNumber;
	}

	public String getContext() {
		return mContext;
	}
}
