// Stands in for the native rendering SDK's content iterator: walks a book's text one character
// at a time. The current location is where the last character was read from, so a walk that
// stops on the first character outside a word ends on the word's edge.
package com.rentarel.rentaRelReader.jni;

public class RMContentIterator {
	private final String m_text;
	private int m_cursor;
	private int m_readFrom;

	RMContentIterator(String text, int offset) {
		m_text = text;
		m_cursor = offset;
		m_readFrom = offset;
	}

	/** The character after the position, moving past it; "" at the end of the book. */
	public String next(int flags) {
		m_readFrom = m_cursor;
		if (m_cursor >= m_text.length()) {
			return "";
		}
		return String.valueOf(m_text.charAt(m_cursor++));
	}

	/** The character before the position, moving back over it; "" at the start of the book. */
	public String previous(int flags) {
		m_readFrom = m_cursor;
		if (m_cursor <= 0) {
			return "";
		}
		return String.valueOf(m_text.charAt(--m_cursor));
	}

	public RMLocation getCurrentLocation() {
		return new RMLocation(m_readFrom);
	}

	public void release() {
	}
}
