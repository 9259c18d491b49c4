package util.pool;

final class PoolWorker extends Thread {

	private ThreadPool owner = null;

	PoolWorker(final ThreadPool owner) {
		this.owner = owner;
	}

	/**
	 * Loops until take() returns null. Each task, completed or ended by an unchecked exception,
	 * lowers the pending count; such an exception is printed and the worker goes on.
	 */
	public final void run() {
		Runnable t = null;

		do {
			if ((t = this.owner.take()) != null) {
				try {
					t.run();
				} catch (RuntimeException e) {
					e.printStackTrace();
				} finally {
					owner.monitor.taskFinished();
				}
			}
		} while (t != null);
	}
};
