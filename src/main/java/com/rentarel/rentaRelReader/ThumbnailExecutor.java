package com.rentarel.rentaRelReader;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The pausable executor for thumbnail tasks. DLReaderApplication hands it the RMSDK executor as
 * well; nothing here needs it.
 */
public class ThumbnailExecutor extends PausableExecutor {

	public ThumbnailExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
			TimeUnit unit, BlockingQueue<Runnable> workQueue, PausableExecutor rmsdkExecutor) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
	}
}
