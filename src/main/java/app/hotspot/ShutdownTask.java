/*
 * Reports success, then waits on lock for waitMillis: 1000 by default, or the Duration's value
 * when one is given. The wait is skipped when notified is already set or the delay is zero, since
 * Object.wait(0) would have no timeout.
 */
package app.hotspot;

import app.link.LinkTask;

public class ShutdownTask extends LinkTask {
	public int waitMillis = 1000;
	public Duration duration;
	public Object lock = new Object();
	public boolean notified;

	public static interface Duration {
		int getMillis();
	}

	public ShutdownTask(Duration duration) {
		this.duration = duration;
	}

	@Override
	public void run() {
		store.setSuccess();
		if (duration != null) {
			waitMillis = duration.getMillis();
		}
		synchronized (lock) {
			if (!notified && waitMillis != 0) {
				try {
					lock.wait(waitMillis);
				} catch (Exception ignore) {
				}
			}
		}
	}

	@Override
	public void execute() {
	}

	@Override
	public String getName() {
		return "ShutdownTask";
	}
}
