package com.rentarel.rentaRelReader;

import com.rentarel.rentaRelReader.jni.RMContentIterator;
import com.rentarel.rentaRelReader.jni.RMLocation;

/**
 * RMContentIterator calls for the UI thread, run on the RMSDK executor (see RMBookAdapter).
 */
public class RMContentIteratorThreadAdapter {

	/** The character before the iterator, moving back over it; empty at the start of the book. */
	public static String previous(RMContentIterator iterator, int flags) {
		return RMBookAdapter.call(() -> iterator.previous(flags));
	}

	/** The character after the iterator, moving past it; empty at the end of the book. */
	public static String next(RMContentIterator iterator, int flags) {
		return RMBookAdapter.call(() -> iterator.next(flags));
	}

	public static RMLocation getCurrentLocation(RMContentIterator iterator) {
		return RMBookAdapter.call(() -> iterator.getCurrentLocation());
	}

	public static void release(RMContentIterator iterator) {
		RMBookAdapter.run(() -> iterator.release());
	}
}
