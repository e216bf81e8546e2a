/*
 * Keeps a queue of typed commands, some due at once and some at a later elapsedRealtime, for a
 * consumer thread that blocks in next. All access goes through one lock; enqueue, enqueueWithArg,
 * enqueueType and enqueueDelayed each notify it so a waiting next rescans. replaceCurrent clears
 * the queue and installs a command that next returns from then on.
 */
package app.hotspot;

import android.os.SystemClock;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class CommandQueue {

    /**
     * CALL_AVAILABLE shares the value 2 with WAIT_TIMEOUT and CALL_LOST shares 0 with IDLE, so a
     * consumer switching on type sees them as the same command.
     */
    static final int
            START_AP = 1,
            CALL_BACK = 3,
            WAIT_TIMEOUT = 2,
            START_AFTER_UPDATE = 5,
            RETRY_START = 4,
            IDLE = 0,
            CALL_AVAILABLE = 2,
            CALL_LOST = 0;

    public Object lock = new Object();
    public List<Command> queue = new LinkedList<>();

    /**
     * Set by replaceCurrent in this class; together with ready it overrides the queue in next.
     */
    public Command current;

    public boolean ready;

    public void clear() {
        synchronized (lock) {
            queue.clear();
        }
    }

    public void replaceCurrent(int type, int arg, Object data) {
        synchronized (lock) {
            ready = true;
            current = new Command();
            current.type = type;
            current.arg = arg;
            current.payload = data;
            queue.clear();
            lock.notify();
        }
    }

    public Command next() {
        Command command = null;
        do {
            synchronized (lock) {
                // Once replaceCurrent has run, every call returns that same command, since neither
                // ready nor current is reset here or in clear.
                if (ready && current != null) return current;
                long lastWhen = Long.MAX_VALUE;
                long now = SystemClock.elapsedRealtime();
                final Iterator<Command> it = queue.iterator();
                while (it.hasNext()) {
                    Command next = it.next();
                    // A when of 0 means no delay; the first due command in insertion order is
                    // taken and removed.
                    if (Command.getWhen(next) == 0 || Command.getWhen(next) <= now) {
                        command = next;
                        it.remove();
                        break;
                    }
                    if (Command.getWhen(next) - now < lastWhen) {
                        lastWhen = Command.getWhen(next) - now;
                    }
                }
                // Waits for the nearest due time, or with an empty queue for Long.MAX_VALUE ms,
                // until a new command or replaceCurrent notifies. E.g. commands due in 3000 and
                // 1000 ms make it wait 1000 ms and rescan.
                if (command == null && lastWhen >= 0) {
                    try {
                        lock.wait(lastWhen);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        } while (command == null);
        return command;
    }

    public void removeType(int type) {
        synchronized (lock) {
            Iterator<Command> iterator = queue.iterator();
            while (iterator.hasNext()) {
                Command command = iterator.next();
                if (command.type == type) iterator.remove();
            }
        }
    }

    public void enqueueType(int type) {
        enqueue(type, 0, null);
    }

    public void enqueueWithArg(int type, int arg) {
        enqueue(type, arg, null);
    }

    public void enqueue(int type, int arg, Object data) {
        Command command = new Command();
        command.type = type;
        command.arg = arg;
        command.payload = data;
        synchronized (lock) {
            queue.add(command);
            lock.notify();
        }
    }

    public void enqueueDelayed(int type, long delay) {
        Command command = new Command();
        command.type = type;
        Command.setWhen(command, SystemClock.elapsedRealtime() + delay);
        synchronized (lock) {
            queue.add(command);
            lock.notify();
        }
    }

    public static class Command {
        public int type;
        /**
         * Due time in elapsedRealtime milliseconds; stays 0 for commands added through enqueue.
         */
        public long when;
        public int arg;
        public Object payload;

        public static long getWhen(Command command) {
            return command.when;
        }

        public static long setWhen(Command command, long value) {
            return command.when = value;
        }
    }
}
