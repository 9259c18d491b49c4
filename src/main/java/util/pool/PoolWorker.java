package util.pool;

final class PoolWorker extends Thread {

	private ThreadPool owner = null;

	PoolWorker(final ThreadPool owner) {
		this.owner = owner;
	}

	/**
	 * Loops until take() returns null. Each completed task lowers the pending count.
	 */
	public final void run() {
		Runnable t = null;

		do {
			if ((t = this.owner.take()) != null) {
				t.run();
				owner.monitor.taskFinished();
			}
		} while (t != null);
	}
};
