package app.link;

/**
 * Worker thread that runs the jobs of the current task queue.
 */
public class TaskRunner extends Thread {

	public TaskQueue currentTask;

	/**
	 * Written by interrupt() on another thread; volatile so the loop sees it once the thread is
	 * woken.
	 */
	public volatile boolean stopped;

	public TaskListener listener;

	public Object lock;

	public TaskRunner(TaskListener listener) {
		super("task_runner");
		this.listener = listener;
		this.lock = new Object();
	}

	/**
	 * Signals the current task to stop.
	 */
	public void cancelTask() {
		synchronized (lock) {
			if (currentTask != null) {
				currentTask.stopAll();
			}
		}
	}

	/**
	 * Clears the current task if it is the given one.
	 * 
	 * @param task
	 *            the task queue
	 */
	public void clearTask(TaskQueue task) {
		synchronized (lock) {
			if (currentTask == task) {
				currentTask = null;
			}
		}
	}

	public boolean isIdle() {
		synchronized (lock) {
			return currentTask == null;
		}
	}

	/**
	 * Makes the given task current and wakes the runner.
	 * 
	 * @param task
	 *            the task
	 */
	public void submitTask(TaskQueue task) {
		synchronized (lock) {
			currentTask = task;
			lock.notifyAll();
		}
	}

	@Override
	public void interrupt() {
		stopped = true;
		super.interrupt();
	}

	@Override
	public void run() {
		while (!stopped) {
			LinkTask job = null;

			synchronized (lock) {
				if (currentTask != null) {
					job = currentTask.nextTask();
				}
				// No job: report the queue as waiting (if any) and sleep until submitTask notifies
				// or interrupt wakes the thread.
				if (job == null) {
					if (currentTask != null) {
						listener.onTaskWaiting(currentTask);
					}
					try {
						lock.wait();
					} catch (InterruptedException e) {
					}
				}
			}
			if (job != null) {
				job.run();
				listener.onJobFinished(job);
			}
		}
	}

	public interface TaskListener {

		void onTaskWaiting(TaskQueue task);
		void onJobFinished(LinkTask job);

	}

}
