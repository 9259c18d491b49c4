/*
 * Runs Runnables on a fixed set of PoolWorker threads that the constructor starts. submit records
 * the task in the monitor and appends it to the queue. Each worker loops on take, which blocks
 * until a task is queued and then removes the oldest one. awaitAll returns once at least one task
 * has been submitted and all submitted tasks have finished.
 */
package util.pool;

import java.util.Enumeration;
import java.util.Vector;

public final class ThreadPool {
	private Thread[] workers = null;

	private Vector tasks = new Vector(3);

	protected TaskMonitor monitor = new TaskMonitor();

	public ThreadPool(int size, int priority) {
		workers = new PoolWorker[size];

		for (int i = 0; i < workers.length; i++) {
			workers[i] = new PoolWorker(this);
			workers[i].setPriority(priority);
			workers[i].start();
		}
	}

	public final synchronized void submit(Runnable task) {
		monitor.taskAdded();
		this.tasks.addElement(task);
		notify();
	}

	public final synchronized Runnable take() {
		try {
			Enumeration e = tasks.elements();

			while (!e.hasMoreElements()) {
				wait();
			}

			Runnable t = (Runnable) e.nextElement();

			tasks.removeElement(t);

			return t;
		} catch (InterruptedException e) {
			monitor.taskFinished();
		}

		return null;
	}

	public final void awaitAll() {
		monitor.awaitStarted();
		monitor.awaitIdle();
	}
}
