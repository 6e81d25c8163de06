/*
 * Holds each worker thread just before it runs a task while the pause flag is set, so work stops
 * between tasks until resume(). The flag is only touched under m_pauseLock, and resume() wakes
 * every waiting worker through m_unpaused.
 */
package com.rentarel.rentaRelReader;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A ThreadPoolExecutor that can be paused: while paused, queued tasks wait until resume() is
 * called. A task already running is not interrupted.
 */
public class PausableExecutor extends ThreadPoolExecutor {
	private boolean m_isPaused;
	private final ReentrantLock m_pauseLock = new ReentrantLock();
	private final Condition m_unpaused = m_pauseLock.newCondition();

	public PausableExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
			TimeUnit unit, BlockingQueue<Runnable> workQueue) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
	}

	@Override
	protected void beforeExecute(Thread t, Runnable r) {
		super.beforeExecute(t, r);
		m_pauseLock.lock();
		try {
			// Loops so that a spurious wakeup, or a pause set again before this worker retakes the
			// lock, sends it back to waiting.
			while (m_isPaused) {
				m_unpaused.await();
			}
		} catch (InterruptedException ie) {
			// Keeps the interrupt visible to the task, which then runs without waiting any longer.
			t.interrupt();
		} finally {
			m_pauseLock.unlock();
		}
	}

	public void pause() {
		m_pauseLock.lock();
		try {
			m_isPaused = true;
		} finally {
			m_pauseLock.unlock();
		}
	}

	public void resume() {
		m_pauseLock.lock();
		try {
			m_isPaused = false;
			m_unpaused.signalAll();
		} finally {
			m_pauseLock.unlock();
		}
	}
}
