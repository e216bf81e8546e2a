/*
 * One-shot wait point between a starting thread and the UI callback: signalReady sets ready and
 * wakes waiters, while wakeWaiters wakes them without setting it.
 */
package app.hotspot;

public class StartWaiter {
    public volatile boolean ready;
    public boolean succeeded;
    public int requestCode;

    public Object lock = new Object();

    /**
     * Waits once, not in a loop; returns true only after signalReady, and false after a plain wake
     * or interrupt so the caller can recheck.
     */
    public boolean awaitReady() {
        synchronized (lock) {
            if (ready) return true;
            try {
                lock.wait();
            } catch (InterruptedException ignored) {
            }
            return ready;
        }
    }

    public void signalReady() {
        synchronized (lock) {
            ready = true;
            lock.notifyAll();
        }
    }

    public void wakeWaiters() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public interface StartCallback {
        void onStartRequested(StartWaiter waiter);

        void onStartFinished(StartWaiter waiter);
    }
}
