package com.rentarel.rentaRelReader;

import com.rentarel.rentaRelReader.jni.RMContentIterator;
import com.rentarel.rentaRelReader.jni.RMLocation;

import java.util.concurrent.Callable;

/**
 * RMContentIterator calls for the UI thread, run on the RMSDK executor (see RMBookAdapter).
 */
public class RMContentIteratorThreadAdapter {

	/** The character before the iterator, moving back over it; empty at the start of the book. */
	public static String previous(final RMContentIterator iterator, final int flags) {
		return RMBookAdapter.call(new Callable<String>() {
			@Override
			public String call() {
				return iterator.previous(flags);
			}
		});
	}

	/** The character after the iterator, moving past it; empty at the end of the book. */
	public static String next(final RMContentIterator iterator, final int flags) {
		return RMBookAdapter.call(new Callable<String>() {
			@Override
			public String call() {
				return iterator.next(flags);
			}
		});
	}

	public static RMLocation getCurrentLocation(final RMContentIterator iterator) {
		return RMBookAdapter.call(new Callable<RMLocation>() {
			@Override
			public RMLocation call() {
				return iterator.getCurrentLocation();
			}
		});
	}

	public static void release(final RMContentIterator iterator) {
		RMBookAdapter.run(new Runnable() {
			@Override
			public void run() {
				iterator.release();
			}
		});
	}
}
