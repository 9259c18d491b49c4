/*
 * Counts submitted tasks that have not finished and lets threads block until that count reaches
 * zero. taskAdded and taskFinished change the count and wake every waiter.
 */
package util.pool;

public final class TaskMonitor {
	private int pendingCount = 0;
	private boolean started = false;

	public final synchronized void awaitIdle() {
		try {
			while (pendingCount > 0) {
				wait();
			}
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Blocks until a task has been added for the first time; started is never reset.
	 */
	public final synchronized void awaitStarted() {
		try {
			while (!started) {
				wait();
			}
		} catch (InterruptedException e) {
		}
	}

	public final synchronized void taskAdded() {
		++pendingCount;
		started = true;
		notifyAll();
	}

	public final synchronized void taskFinished() {
		--pendingCount;
		notifyAll();
	}

}
