package com.rentarel.rentaRelReader;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.rentarel.rentaRelReader.jni.RMBook;

/**
 * Shows the page at the book's current position (a ReadActivity.PageView made by the
 * PageTurnerAdapter) and turns pages on a horizontal swipe or a tap near the left or right edge.
 * A tap in the middle shows or hides the navigation bar at the bottom.
 *
 * Only the current page exists: the book adapter stays positioned on it, since the page view and
 * the activity read the current screen from it. A swipe moves the page with the finger and, once
 * released far or fast enough, replaces it with the next or previous one.
 */
public class PageTurner extends FrameLayout implements PageViewEventListener {

	public interface OnPageChangeListener {
		/** One of ViewPager.SCROLL_STATE_IDLE, SCROLL_STATE_DRAGGING. */
		public void onPageScrollStateChanged(int state);

		/** During a swipe: the current page number and how far it has been dragged. */
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

		/** A page was put on the screen; location is the start of its screen. */
		public void onPageSelected(String location);
	}

	private RMBookAdapter m_bookAdapter;
	private PageTurnerAdapter m_ptAdapter;
	private OnPageChangeListener m_listener;
	private Display m_display;
	private int m_spacing = 0;
	private ReadActivity.NavigationBar m_navigationBar;
	private ReadActivity.PageView m_currentView;
	private String m_lastPopulateLocation;

	private boolean m_pageTurningEnabled = true;
	// Set by the current page when panning shows its edges. A swipe may only turn the page when the
	// edge it moves away from is on the screen (that matters for zoomed PDF pages).
	private boolean m_leftEdgeVisible = false;
	private boolean m_rightEdgeVisible = false;

	private final int m_touchSlop;
	private final int m_minFlingVelocity;
	private final int m_maxFlingVelocity;
	private VelocityTracker m_velocityTracker;
	private float m_downX;
	private float m_downY;
	private float m_dragOriginX;
	private boolean m_ignoreGesture;
	private boolean m_dragging;

	public PageTurner(Context context, AttributeSet attrs) {
		super(context, attrs);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		m_touchSlop = configuration.getScaledTouchSlop();
		m_minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		m_maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	public void setBookAdapter(RMBookAdapter bookAdapter) {
		m_bookAdapter = bookAdapter;
	}

	/** The gap between two pages; a swipe of one page covers the width plus the gap. */
	public void setSpacing(int spacing) {
		m_spacing = spacing;
	}

	public void setPTAdapter(PageTurnerAdapter adapter) {
		m_ptAdapter = adapter;
	}

	public PageTurnerAdapter getPTAdapter() {
		return m_ptAdapter;
	}

	public void setDisplay(Display display) {
		m_display = display;
	}

	public Point getDisplaySize() {
		Point size = new Point();
		m_display.getSize(size);
		return size;
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		m_listener = listener;
	}

	public void setNavigationBar(ReadActivity.NavigationBar navigationBar) {
		dismissNavigationBar();
		m_navigationBar = navigationBar;
	}

	/** The page on the screen, or null before the first page was made. */
	public ReadActivity.PageView getCurrentView() {
		return m_currentView;
	}

	/**
	 * Shows the page that holds location. A null location shows the page the book is on. Nothing
	 * is rebuilt when that page is already shown.
	 */
	public void setCurrentPage(String location) {
		if (location != null && !isOnCurrentScreen(location)) {
			m_bookAdapter.jumpToLocation(location);
		}

		if (m_currentView != null && m_bookAdapter.getStartOfCurrentScreen().equals(m_lastPopulateLocation)) {
			m_currentView.invalidate();
			return;
		}
		populate();
	}

	/** Forgets which page was built last, so the next setCurrentPage builds the page again. */
	public void clearLastPopulateLocation() {
		m_lastPopulateLocation = null;
	}

	/** Also redraws the page, whose highlights and selection are drawn by the page itself. */
	@Override
	public void invalidate() {
		super.invalidate();
		refreshViews();
	}

	public void refreshViews() {
		if (m_currentView != null) {
			m_currentView.invalidate();
		}
	}

	/** The reader shows the page again afterwards (ReadActivity.clearCacheAndResetPageTurner). */
	public void changePagingMode(RMBook.PagingMode mode) {
		m_bookAdapter.setPageMode(mode);
	}

	/** The reader shows the page again afterwards (ReadActivity.clearCacheAndResetPageTurner). */
	public void changeFontSize(float fontSize) {
		m_bookAdapter.setFontSize(fontSize);
	}

	public void disablePageTurning() {
		m_pageTurningEnabled = false;
	}

	public void enablePageTurning() {
		m_pageTurningEnabled = true;
	}

	public void dismissNavigationBar() {
		if (m_navigationBar != null && m_navigationBar.getParent() == this) {
			removeView(m_navigationBar);
		}
	}

	private void toggleNavigationBar() {
		if (m_navigationBar == null) {
			return;
		}
		if (m_navigationBar.getParent() == this) {
			removeView(m_navigationBar);
		}
		else {
			m_navigationBar.updateCurrentPosition();
			addView(m_navigationBar, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		}
	}

	private boolean isOnCurrentScreen(String location) {
		return m_bookAdapter.compareLocations(m_bookAdapter.getStartOfCurrentScreen(), location) <= 0
				&& m_bookAdapter.compareLocations(location, m_bookAdapter.getEndOfCurrentScreen()) < 0;
	}

	/** Replaces the page on the screen with a new one for the book's current screen. */
	private void populate() {
		if (m_currentView != null) {
			ReadActivity.PageView oldView = m_currentView;
			m_currentView = null;
			removeView(oldView);
			m_ptAdapter.destroyItem(this, oldView.m_pageLocation, oldView);
		}

		m_leftEdgeVisible = false;
		m_rightEdgeVisible = false;
		ReadActivity.PageView view = (ReadActivity.PageView) m_ptAdapter.instantiateCurrentItem(this);
		view.setPageViewEventListener(this);
		// Index 0 keeps the navigation bar above the page
		addView(view, 0, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		m_currentView = view;
		m_lastPopulateLocation = view.m_pageLocation;

		if (m_navigationBar != null) {
			m_navigationBar.updateCurrentPosition();
		}
		if (m_listener != null) {
			m_listener.onPageSelected(view.m_pageLocation);
		}
	}

	/**
	 * Shows the page to the right (or left) of the current one: the next page of a left-to-right
	 * book, the previous page of a right-to-left book. Returns false at either end of the book.
	 */
	private boolean turnPage(boolean toRight) {
		int step = (toRight != m_bookAdapter.isRightToLeft()) ? 1 : -1;
		int page = m_bookAdapter.getCurrentPageNumber() + step;
		if (page < 0 || page >= m_bookAdapter.getPageCount()) {
			return false;
		}

		m_bookAdapter.jumpToPage(page);
		populate();
		// A zoomed page enters at the edge that borders the page it came from
		if (toRight) {
			m_currentView.notifyRightPage();
		}
		else {
			m_currentView.notifyLeftPage();
		}
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		trackVelocity(ev);

		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			m_downX = ev.getX();
			m_downY = ev.getY();
			m_ignoreGesture = false;
			m_dragging = false;
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			// Two fingers zoom the page; they never turn it
			m_ignoreGesture = true;
			break;

		case MotionEvent.ACTION_MOVE:
			if (!m_ignoreGesture && m_pageTurningEnabled && m_currentView != null) {
				float dx = ev.getX() - m_downX;
				float dy = ev.getY() - m_downY;
				if (Math.abs(dx) > m_touchSlop && Math.abs(dx) > Math.abs(dy)) {
					// Moving the finger left brings in the page to the right, so the right edge
					// of the current page must be on the screen, and the other way round.
					boolean edgeVisible = (dx < 0) ? m_rightEdgeVisible : m_leftEdgeVisible;
					if (edgeVisible) {
						startDrag(ev.getX());
					}
				}
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			endTracking();
			break;
		}

		return m_dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!m_dragging) {
			return super.onTouchEvent(ev);
		}
		trackVelocity(ev);

		float dx = ev.getX() - m_dragOriginX;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			m_currentView.setTranslationX(dx);
			if (m_listener != null) {
				m_listener.onPageScrolled(m_bookAdapter.getCurrentPageNumber(), Math.abs(dx) / pageSpan(), (int) Math.abs(dx));
			}
			break;

		case MotionEvent.ACTION_UP:
			m_velocityTracker.computeCurrentVelocity(1000, m_maxFlingVelocity);
			float velocity = m_velocityTracker.getXVelocity();
			// A fling turns toward its direction; a slow drag turns once past half a page
			boolean turn;
			boolean toRight;
			if (Math.abs(velocity) > m_minFlingVelocity) {
				turn = true;
				toRight = velocity < 0;
			}
			else {
				turn = Math.abs(dx) > pageSpan() / 2;
				toRight = dx < 0;
			}
			m_currentView.setTranslationX(0);
			if (turn && (toRight ? m_rightEdgeVisible : m_leftEdgeVisible)) {
				turnPage(toRight);
			}
			stopDrag();
			break;

		case MotionEvent.ACTION_CANCEL:
			m_currentView.setTranslationX(0);
			stopDrag();
			break;
		}
		return true;
	}

	private float pageSpan() {
		return getWidth() + m_spacing;
	}

	private void startDrag(float x) {
		m_dragging = true;
		m_dragOriginX = x;
		if (m_listener != null) {
			m_listener.onPageScrollStateChanged(ViewPager.SCROLL_STATE_DRAGGING);
		}
	}

	private void stopDrag() {
		endTracking();
		if (m_listener != null) {
			m_listener.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
		}
	}

	private void trackVelocity(MotionEvent ev) {
		if (m_velocityTracker == null) {
			m_velocityTracker = VelocityTracker.obtain();
		}
		m_velocityTracker.addMovement(ev);
	}

	private void endTracking() {
		m_dragging = false;
		if (m_velocityTracker != null) {
			m_velocityTracker.recycle();
			m_velocityTracker = null;
		}
	}

	/**
	 * A tap in the left or right third turns to the page on that side; a tap in the middle shows
	 * or hides the navigation bar.
	 */
	@Override
	public boolean onUnhandledSingleTap(MotionEvent e) {
		float third = getWidth() / 3.0f;
		if (e.getX() < third || e.getX() > getWidth() - third) {
			if (m_pageTurningEnabled) {
				turnPage(e.getX() > third);
			}
		}
		else {
			toggleNavigationBar();
		}
		return true;
	}

	@Override
	public void onScaleChanged(float zoom) {
		// The edges move with the zoom; the next pan reports them again
		m_leftEdgeVisible = false;
		m_rightEdgeVisible = false;
	}

	@Override
	public void onPanChanged(float panX, float panY) {
	}

	@Override
	public void onPageLeftEdgeVisible(boolean visible) {
		m_leftEdgeVisible = visible;
	}

	@Override
	public void onPageRightEdgeVisible(boolean visible) {
		m_rightEdgeVisible = visible;
	}

	@Override
	public void onPageTopEdgeVisible(boolean visible) {
	}

	@Override
	public void onPageBottomEdgeVisible(boolean visible) {
	}
}
