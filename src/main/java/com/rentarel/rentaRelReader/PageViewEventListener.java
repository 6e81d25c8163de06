package com.rentarel.rentaRelReader;

import android.view.MotionEvent;

/**
 * Events a ReadActivity.PageView reports to whoever shows it (the PageTurner). All calls come on
 * the UI thread while touches are handled.
 */
public interface PageViewEventListener {

	/**
	 * A single tap the page itself did not use (no link, bookmark box, highlight or selection).
	 * Returns true when the tap was consumed.
	 */
	public boolean onUnhandledSingleTap(MotionEvent e);

	/** The user zoom of the page changed at the end of a pinch. */
	public void onScaleChanged(float zoom);

	/** The pan of the page at the end of a touch. */
	public void onPanChanged(float panX, float panY);

	public void onPageLeftEdgeVisible(boolean visible);

	public void onPageRightEdgeVisible(boolean visible);

	public void onPageTopEdgeVisible(boolean visible);

	public void onPageBottomEdgeVisible(boolean visible);
}
