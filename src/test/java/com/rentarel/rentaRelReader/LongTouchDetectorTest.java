/*
 * Checks how LongTouchDetector sorts a held finger into a long touch, a long drag or nothing, by
 * feeding it synthetic single-pointer MotionEvents under Robolectric. Each listener callback
 * appends a string to calls, and every test compares the list's toString with the expected
 * sequence. Time moves only when holdPastTimeout idles the main looper, so work the detector
 * posted for the long-press timeout runs at that point and not before. Some tests call
 * onLongPressTriggered directly, in place of a gesture detector's long press, and acceptLongTouch
 * sets what onLongTouchStarted answers.
 */
package com.rentarel.rentaRelReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LongTouchDetectorTest {

	/**
	 * One entry per listener callback, in call order; X is cast to int so the expected strings
	 * stay exact.
	 */
	private final List<String> calls = new ArrayList<String>();
	/**
	 * Returned by onLongTouchStarted; the declined test sets it false to refuse the long touch.
	 */
	private boolean acceptLongTouch = true;
	private LongTouchDetector detector;
	private int slop;

	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		// Moves of slop * 3 lie well outside the touch slop, while the one-pixel move from 50 to
		// 51 is meant to stay inside it.
		slop = ViewConfiguration.get(context).getScaledTouchSlop();
		detector = new LongTouchDetector(context, new LongTouchDetector.OnLongTouchListener() {
			public boolean onLongTouchStarted(MotionEvent e) { calls.add("started " + (int) e.getX()); return acceptLongTouch; }
			public boolean onLongTouchCompleted(MotionEvent e) { calls.add("touchCompleted"); return true; }
			public boolean onLongDragMoved(MotionEvent e) { calls.add("dragMoved " + (int) e.getX()); return true; }
			public boolean onLongDragCompleted(MotionEvent e) { calls.add("dragCompleted"); return true; }
		});
	}

	/**
	 * Down time and event time are both now and y is fixed at 100; the result is whether the
	 * detector consumed the event.
	 */
	private boolean send(int action, float x) {
		long now = SystemClock.uptimeMillis();
		MotionEvent ev = MotionEvent.obtain(now, now, action, x, 100, 0);
		return detector.onTouchEvent(ev);
	}

	private void holdPastTimeout() {
		// Advances the looper clock 10 ms past the platform long-press timeout, so anything due by
		// then runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 10));
	}

	@Test
	public void heldFingerThatMovesIsALongDrag() {
		// Before the timeout the DOWN is left unconsumed, so other handlers still see it.
		assertFalse(send(MotionEvent.ACTION_DOWN, 50));
		holdPastTimeout();
		assertTrue(send(MotionEvent.ACTION_MOVE, 50 + slop * 3));
		assertTrue(send(MotionEvent.ACTION_UP, 50 + slop * 3));
		// With a slop of 8, for example, the move goes to x = 74 and the expected list is
		// "[started 50, dragMoved 74, dragCompleted]".
		assertEquals("[started 50, dragMoved " + (50 + slop * 3) + ", dragCompleted]", calls.toString());
	}

	@Test
	public void heldFingerThatStaysIsALongTouch() {
		send(MotionEvent.ACTION_DOWN, 50);
		holdPastTimeout();
		assertTrue(send(MotionEvent.ACTION_MOVE, 51));
		assertTrue(send(MotionEvent.ACTION_UP, 51));
		assertEquals("[started 50, touchCompleted]", calls.toString());
	}

	@Test
	public void movingBeforeTheTimeoutIsNoLongTouch() {
		send(MotionEvent.ACTION_DOWN, 50);
		// Moving past the slop before the timeout cancels the long touch, so a later long-press
		// trigger and the UP must both be ignored.
		assertFalse(send(MotionEvent.ACTION_MOVE, 50 + slop * 3));
		holdPastTimeout();
		detector.onLongPressTriggered(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 50, 100, 0));
		assertFalse(send(MotionEvent.ACTION_UP, 50 + slop * 3));
		assertEquals("[]", calls.toString());
	}

	@Test
	public void gestureDetectorLongPressStartsItOnce() {
		send(MotionEvent.ACTION_DOWN, 50);
		// A trigger that arrives before the timeout starts the long touch at its own X (52); the
		// timeout passing afterwards must not start it a second time.
		detector.onLongPressTriggered(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 52, 100, 0));
		holdPastTimeout();
		assertTrue(send(MotionEvent.ACTION_UP, 52));
		assertEquals("[started 52, touchCompleted]", calls.toString());
	}

	@Test
	public void declinedLongTouchLeavesTheEventsAlone() {
		acceptLongTouch = false;
		send(MotionEvent.ACTION_DOWN, 50);
		holdPastTimeout();
		// Once the listener declines, the later events go unconsumed and produce no further
		// callbacks.
		assertFalse(send(MotionEvent.ACTION_MOVE, 50 + slop * 3));
		assertFalse(send(MotionEvent.ACTION_UP, 50 + slop * 3));
		assertEquals("[started 50]", calls.toString());
	}
}
