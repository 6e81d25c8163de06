// Stands in for the native rendering SDK's link record: a link on the current page.
package com.rentarel.rentaRelReader.jni;

import android.graphics.RectF;

public class RMLinkInfo {
	/** A location in this book (data is the location). */
	public static final int TYPE_LOCATION = 1;
	/** An external address (data is the URL). */
	public static final int TYPE_URL = 2;

	private final RectF[] m_rects;
	private final String m_data;
	private final int m_type;

	RMLinkInfo(RectF[] rects, String data, int type) {
		m_rects = rects;
		m_data = data;
		m_type = type;
	}

	/** The link's boxes in page coordinates. */
	public RectF[] getRects() {
		return m_rects;
	}

	public String getData() {
		return m_data;
	}

	public int getType() {
		return m_type;
	}
}
