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
	private static volatile Thread sRMSDKThread;

	private final RMBook mBook;

	public RMBookAdapter(RMBook book) {
		mBook = book;
	}

	/** Runs the operation on the RMSDK executor and returns its result. */
	static <T> T call(final Callable<T> operation) {
		try {
			if (Thread.currentThread() == sRMSDKThread) {
				return operation.call();
			}
			Future<T> result = DLReaderApplication.submitRMSDKOperation(new Callable<T>() {
				@Override
				public T call() throws Exception {
					sRMSDKThread = Thread.currentThread();
					return operation.call();
				}
			});
			return result.get();
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new RuntimeException(cause);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RuntimeException(e);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void run(final Runnable operation) {
		call(() -> {
			operation.run();
			return null;
		});
	}

	public int compareLocations(String a, String b) {
		return call(() -> mBook.compareLocations(a, b));
	}

	public String getStartOfCurrentScreen() {
		return call(() -> mBook.getStartOfCurrentScreen());
	}

	public String getEndOfCurrentScreen() {
		return call(() -> mBook.getEndOfCurrentScreen());
	}

	/** 0-based. */
	public int getCurrentPageNumber() {
		return call(() -> mBook.getCurrentPageNumber());
	}

	public int getPageCount() {
		return call(() -> mBook.getPageCount());
	}

	public void jumpToPage(int pageNumber) {
		run(() -> mBook.jumpToPage(pageNumber));
	}

	/** Moves to the page holding location. */
	public void jumpToLocation(String location) {
		run(() -> mBook.jumpToLocation(location));
	}

	public String getTextAtLocation(String start, String end) {
		return call(() -> mBook.getTextAtLocation(start, end));
	}

	/** The boxes of the range's text on the current screen (the flag is not used). */
	public ArrayList<RectF> getTextBoxes(TextRange range, boolean unused) {
		return call(() -> mBook.getTextBoxes(range.getStartLocation(), range.getEndLocation()));
	}

	public String hitTest(float x, float y, int flags) {
		return call(() -> mBook.hitTest(x, y, flags));
	}

	public void getWordBoundary(float x, float y, int flags, long[] outLocations, double[] outWordBoundsDevice,
			double[] outWordBoundsDocument, int pageNumber, boolean unused) {
		run(() -> mBook.getWordBoundary(x, y, flags, outLocations, outWordBoundsDevice, outWordBoundsDocument,
				pageNumber, unused));
	}

	public RMLocation getLocationFromBookmark(String bookmark) {
		return call(() -> mBook.getLocationFromBookmark(bookmark));
	}

	public RMContentIterator getContentIterator(RMLocation location) {
		return call(() -> mBook.getContentIterator(location));
	}

	public Matrix getNavigationMatrix() {
		return call(() -> mBook.getNavigationMatrix());
	}

	public void setNavigationMatrix(Matrix matrix) {
		run(() -> mBook.setNavigationMatrix(matrix));
	}

	public boolean createRenderer() {
		return call(() -> mBook.createRenderer());
	}

	public RMBook.PagingMode getPageMode() {
		return call(() -> mBook.getPageMode());
	}

	public void setPageMode(RMBook.PagingMode mode) {
		run(() -> mBook.setPageMode(mode));
	}

	public void setMargins(double top, double right, double bottom, double left) {
		run(() -> mBook.setMargins(top, right, bottom, left));
	}

	public void setFontSize(double size) {
		run(() -> mBook.setFontSize(size));
	}

	public double getFontSize() {
		return call(() -> mBook.getFontSize());
	}

	public RectF getNaturalSize() {
		return call(() -> mBook.getNaturalSize());
	}

	public boolean isRightToLeft() {
		return call(() -> mBook.isRightToLeft());
	}

	public RMTocItem getRootOfToc() {
		return call(() -> mBook.getRootOfToc());
	}
}
