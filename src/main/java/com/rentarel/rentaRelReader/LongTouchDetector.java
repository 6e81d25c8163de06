package com.rentarel.rentaRelReader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Detects a long touch (a finger held still for the long-press timeout) and follows it until the
 * finger lifts: a long touch that then moves becomes a long drag. It must be given every
 * MotionEvent of its view first.
 */
public class LongTouchDetector {

	public interface OnLongTouchListener {
		/** The finger has been held still. Returns true to take the touch as a long touch. */
		public boolean onLongTouchStarted(MotionEvent e);

		/** The finger lifted from a long touch that did not move. */
		public boolean onLongTouchCompleted(MotionEvent e);

		/** The finger moved during a long touch. */
		public boolean onLongDragMoved(MotionEvent e);

		/** The finger lifted from a long touch that moved. */
		public boolean onLongDragCompleted(MotionEvent e);
	}

	private static final int IDLE = 0;			// no finger down
	private static final int PENDING = 1;		// finger down, waiting for the long-press timeout
	private static final int NOT_LONG = 2;		// finger down, but this touch will not be a long touch
	private static final int LONG_TOUCH = 3;	// the listener took the touch as a long touch

	private final OnLongTouchListener m_listener;
	private final Handler m_handler = new Handler(Looper.getMainLooper());
	private final int m_touchSlopSquare;
	private final int m_longPressTimeout;

	private int m_state = IDLE;
	private boolean m_dragging = false;
	private MotionEvent m_downEvent = null;

	private final Runnable m_longPress = new Runnable() {
		public void run() {
			startLongTouch(m_downEvent);
		}
	};

	public LongTouchDetector(Context context, OnLongTouchListener listener) {
		m_listener = listener;
		int touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		m_touchSlopSquare = touchSlop * touchSlop;
		m_longPressTimeout = ViewConfiguration.getLongPressTimeout();
	}

	/**
	 * Returns true while the event belongs to a long touch (including the event that ends it).
	 */
	public boolean onTouchEvent(MotionEvent ev) {
		boolean handled = false;

		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			reset();
			m_downEvent = MotionEvent.obtain(ev);
			m_state = PENDING;
			m_handler.postDelayed(m_longPress, m_longPressTimeout);
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			// A second finger means a pinch, not a long touch
			if (m_state == PENDING) {
				m_handler.removeCallbacks(m_longPress);
				m_state = NOT_LONG;
			}
			handled = (m_state == LONG_TOUCH);
			break;

		case MotionEvent.ACTION_MOVE:
			if (m_state == PENDING && movedBeyondSlop(ev)) {
				m_handler.removeCallbacks(m_longPress);
				m_state = NOT_LONG;
			}
			else if (m_state == LONG_TOUCH) {
				if (m_dragging || movedBeyondSlop(ev)) {
					m_dragging = true;
					m_listener.onLongDragMoved(ev);
				}
				handled = true;
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (m_state == LONG_TOUCH) {
				if (m_dragging) {
					m_listener.onLongDragCompleted(ev);
				}
				else {
					m_listener.onLongTouchCompleted(ev);
				}
				handled = true;
			}
			reset();
			break;

		default:
			handled = (m_state == LONG_TOUCH);
			break;
		}

		return handled;
	}

	/**
	 * A long press seen by another detector (GestureDetector.onLongPress). Starts the long touch
	 * if this detector is still waiting for one.
	 */
	public void onLongPressTriggered(MotionEvent e) {
		if (m_state == PENDING) {
			m_handler.removeCallbacks(m_longPress);
			startLongTouch(e);
		}
	}

	private void startLongTouch(MotionEvent e) {
		if (m_state == PENDING) {
			m_state = m_listener.onLongTouchStarted(e) ? LONG_TOUCH : NOT_LONG;
		}
	}

	private boolean movedBeyondSlop(MotionEvent ev) {
		float dx = ev.getX() - m_downEvent.getX();
		float dy = ev.getY() - m_downEvent.getY();
		return (dx * dx + dy * dy) > m_touchSlopSquare;
	}

	private void reset() {
		m_handler.removeCallbacks(m_longPress);
		m_state = IDLE;
		m_dragging = false;
		if (m_downEvent != null) {
			m_downEvent.recycle();
			m_downEvent = null;
		}
	}
}
