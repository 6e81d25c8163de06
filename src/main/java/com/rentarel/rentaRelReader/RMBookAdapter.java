/*
 * Wraps each book call in a Callable or Runnable and passes it through call(), which submits it to
 * the application's RMSDK executor and blocks the caller on the Future. The static sRMSDKThread,
 * shared by all instances, records the thread that ran the latest submitted operation, so nested
 * calls from inside an operation run inline. Failures reach the caller unchecked, and runtime
 * exceptions and errors from the book are thrown as they were.
 */
package com.rentarel.rentaRelReader;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.rentarel.rentaRelReader.jni.RMBook;
import com.rentarel.rentaRelReader.jni.RMContentIterator;
import com.rentarel.rentaRelReader.jni.RMLocation;
import com.rentarel.rentaRelReader.jni.RMTocItem;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Gives the reader (UI thread) access to an RMBook: every call runs on the RMSDK executor, which
 * serialises all work on books, and the caller waits for its result. A call made on the executor
 * thread itself runs at once, since waiting there for a queued task would never end.
 */
public class RMBookAdapter {
	/**
	 * Volatile so that a caller on another thread sees the latest value when it compares itself
	 * against it; it is null until the first submitted operation runs, so the earliest calls are
	 * all queued.
	 */
	private static volatile Thread sRMSDKThread;

	private final RMBook mBook;

	public RMBookAdapter(RMBook book) {
		mBook = book;
	}

	/** Runs the operation on the RMSDK executor and returns its result. */
	static <T> T call(final Callable<T> operation) {
		try {
			// Exceptions from this inline run skip ExecutionException and reach the
			// RuntimeException or Exception branches below.
			if (Thread.currentThread() == sRMSDKThread) {
				return operation.call();
			}
			Future<T> result = DLReaderApplication.submitRMSDKOperation(new Callable<T>() {
				@Override
				public T call() throws Exception {
					// Set inside the task, on the thread that runs it and before the operation, so
					// that calls the operation makes already see it.
					sRMSDKThread = Thread.currentThread();
					return operation.call();
				}
			});
			// Blocks until the operation finishes; the result comes back as its boxed type and is
			// unboxed by the typed wrappers below.
			return result.get();
		} catch (ExecutionException e) {
			// Unwraps the task's failure: a RuntimeException or Error from the book is rethrown
			// unchanged, and a checked cause is wrapped in a RuntimeException.
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new RuntimeException(cause);
		} catch (InterruptedException e) {
			// Restores the interrupt status that Future.get cleared before turning the wait into
			// an unchecked failure.
			Thread.currentThread().interrupt();
			throw new RuntimeException(e);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Adapts a Runnable to call() with a null Void result, so void book operations get the same
	 * blocking and exception handling.
	 */
	static void run(final Runnable operation) {
		call(new Callable<Void>() {
			@Override
			public Void call() {
				operation.run();
				return null;
			}
		});
	}

	/**
	 * PageTurner.isOnCurrentScreen uses this twice to test start <= location < end of the current
	 * screen.
	 */
	public int compareLocations(final String a, final String b) {
		return call(new Callable<Integer>() {
			@Override
			public Integer call() {
				return mBook.compareLocations(a, b);
			}
		});
	}

	public String getStartOfCurrentScreen() {
		return call(new Callable<String>() {
			@Override
			public String call() {
				return mBook.getStartOfCurrentScreen();
			}
		});
	}

	public String getEndOfCurrentScreen() {
		return call(new Callable<String>() {
			@Override
			public String call() {
				return mBook.getEndOfCurrentScreen();
			}
		});
	}

	/** 0-based. */
	public int getCurrentPageNumber() {
		return call(new Callable<Integer>() {
			@Override
			public Integer call() {
				return mBook.getCurrentPageNumber();
			}
		});
	}

	public int getPageCount() {
		return call(new Callable<Integer>() {
			@Override
			public Integer call() {
				return mBook.getPageCount();
			}
		});
	}

	/**
	 * Blocks until the jump has run, so a read made after it returns, such as PageTurner's
	 * populate, reaches the executor later.
	 */
	public void jumpToPage(final int pageNumber) {
		run(new Runnable() {
			@Override
			public void run() {
				mBook.jumpToPage(pageNumber);
			}
		});
	}

	/** Moves to the page holding location. */
	public void jumpToLocation(final String location) {
		run(new Runnable() {
			@Override
			public void run() {
				mBook.jumpToLocation(location);
			}
		});
	}

	public String getTextAtLocation(final String start, final String end) {
		return call(new Callable<String>() {
			@Override
			public String call() {
				return mBook.getTextAtLocation(start, end);
			}
		});
	}

	/** The boxes of the range's text on the current screen (the flag is not used). */
	public ArrayList<RectF> getTextBoxes(final TextRange range, final boolean unused) {
		return call(new Callable<ArrayList<RectF>>() {
			@Override
			public ArrayList<RectF> call() {
				return mBook.getTextBoxes(range.getStartLocation(), range.getEndLocation());
			}
		});
	}

	public String hitTest(final float x, final float y, final int flags) {
		return call(new Callable<String>() {
			@Override
			public String call() {
				return mBook.hitTest(x, y, flags);
			}
		});
	}

	/**
	 * The three arrays are filled by the book on the executor thread; because call() returns only
	 * after the task, those writes are visible to the caller.
	 */
	public void getWordBoundary(final float x, final float y, final int flags, final long[] outLocations,
			final double[] outWordBoundsDevice, final double[] outWordBoundsDocument, final int pageNumber,
			final boolean unused) {
		run(new Runnable() {
			@Override
			public void run() {
				mBook.getWordBoundary(x, y, flags, outLocations, outWordBoundsDevice, outWordBoundsDocument,
						pageNumber, unused);
			}
		});
	}

	public RMLocation getLocationFromBookmark(final String bookmark) {
		return call(new Callable<RMLocation>() {
			@Override
			public RMLocation call() {
				return mBook.getLocationFromBookmark(bookmark);
			}
		});
	}

	public RMContentIterator getContentIterator(final RMLocation location) {
		return call(new Callable<RMContentIterator>() {
			@Override
			public RMContentIterator call() {
				return mBook.getContentIterator(location);
			}
		});
	}

	public Matrix getNavigationMatrix() {
		return call(new Callable<Matrix>() {
			@Override
			public Matrix call() {
				return mBook.getNavigationMatrix();
			}
		});
	}

	public void setNavigationMatrix(final Matrix matrix) {
		run(new Runnable() {
			@Override
			public void run() {
				mBook.setNavigationMatrix(matrix);
			}
		});
	}

	public boolean createRenderer() {
		return call(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return mBook.createRenderer();
			}
		});
	}

	public RMBook.PagingMode getPageMode() {
		return call(new Callable<RMBook.PagingMode>() {
			@Override
			public RMBook.PagingMode call() {
				return mBook.getPageMode();
			}
		});
	}

	public void setPageMode(final RMBook.PagingMode mode) {
		run(new Runnable() {
			@Override
			public void run() {
				mBook.setPageMode(mode);
			}
		});
	}

	public void setMargins(final double top, final double right, final double bottom, final double left) {
		run(new Runnable() {
			@Override
			public void run() {
				mBook.setMargins(top, right, bottom, left);
			}
		});
	}

	public void setFontSize(final double size) {
		run(new Runnable() {
			@Override
			public void run() {
				mBook.setFontSize(size);
			}
		});
	}

	public double getFontSize() {
		return call(new Callable<Double>() {
			@Override
			public Double call() {
				return mBook.getFontSize();
			}
		});
	}

	public RectF getNaturalSize() {
		return call(new Callable<RectF>() {
			@Override
			public RectF call() {
				return mBook.getNaturalSize();
			}
		});
	}

	public boolean isRightToLeft() {
		return call(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return mBook.isRightToLeft();
			}
		});
	}

	public RMTocItem getRootOfToc() {
		return call(new Callable<RMTocItem>() {
			@Override
			public RMTocItem call() {
				return mBook.getRootOfToc();
			}
		});
	}
}
