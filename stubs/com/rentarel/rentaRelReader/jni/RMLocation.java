// Stands in for the native rendering SDK's location handle: a character offset in a book's text.
// new RMLocation(handle) finds the location of a handle that the book handed out
// (getWordBoundary) until it is released.
package com.rentarel.rentaRelReader.jni;

import java.util.HashMap;
import java.util.Map;

public class RMLocation implements Comparable<RMLocation> {
	private static final Map<Long, Integer> s_handles = new HashMap<Long, Integer>();
	private static long s_nextHandle = 1;

	private final long m_handle;
	private final int m_offset;

	RMLocation(int offset) {
		m_offset = offset;
		m_handle = 0; // no handle: nothing can look it up
	}

	/** The location behind a handle; IllegalArgumentException when it is unknown or released. */
	public RMLocation(long handle) {
		synchronized (s_handles) {
			Integer offset = s_handles.get(handle);
			if (offset == null) {
				throw new IllegalArgumentException("Unknown location handle " + handle);
			}
			m_offset = offset;
		}
		m_handle = handle;
	}

	static long register(int offset) {
		synchronized (s_handles) {
			long handle = s_nextHandle++;
			s_handles.put(handle, offset);
			return handle;
		}
	}

	int getOffset() {
		return m_offset;
	}

	/** The location as the string the book reads back (RMBook.getLocationFromBookmark). */
	public String getBookmark() {
		return RMBook.toLocation(m_offset);
	}

	@Override
	public int compareTo(RMLocation other) {
		return Integer.compare(m_offset, other.m_offset);
	}

	public void release() {
		synchronized (s_handles) {
			s_handles.remove(m_handle);
		}
	}
}
