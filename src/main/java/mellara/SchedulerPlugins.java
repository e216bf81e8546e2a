/*
 * Provides optional global hooks applied when an RxJava Scheduler is created or handed out.
 * initScheduler calls the supplied Callable directly, or passes it to schedulerInitHook when one
 * is set, and rejects a null result either way. decorateScheduler returns the scheduler unchanged
 * unless schedulerHook is set. Failures from hooks or callables surface through
 * Exceptions.propagate, which rethrows unchecked throwables as they are and wraps checked ones in
 * a RuntimeException.
 */
package mellara;

import java.util.Objects;
import java.util.concurrent.Callable;

import io.reactivex.Scheduler;

import io.reactivex.functions.Function;

import io.reactivex.exceptions.Exceptions;

public final class SchedulerPlugins {
    public static volatile Function<Callable<Scheduler>, Scheduler> schedulerInitHook;
    public static volatile Function<Scheduler, Scheduler> schedulerHook;

    /**
     * Any Throwable from the hook is passed to Exceptions.propagate, and whatever that returns is thrown.
     */
    public static <T, R> R applyHook(Function<T, R> f, T arg) {
        try {
            return f.apply(arg);
        } catch (Throwable ex) {
            throw Exceptions.propagate(ex);
        }
    }

    public static Scheduler applyInitHook(Function<Callable<Scheduler>, Scheduler> f, Callable<Scheduler> arg) {
        Scheduler apply = applyHook(f, arg);
        Objects.requireNonNull(apply, "Scheduler Callable returned null");
        return apply;
    }

    public static Scheduler callScheduler(Callable<Scheduler> s) {
        try {
            Scheduler call = s.call();
            Objects.requireNonNull(call, "Scheduler Callable returned null");
            return call;
        } catch (Throwable ex) {
            throw Exceptions.propagate(ex);
        }
    }

    public static Scheduler initScheduler(Callable<Scheduler> s) {
        Objects.requireNonNull(s, "scheduler == null");
        // The volatile hook is read once into a local, so a concurrent reset cannot fall between
        // the null check and the call.
        Function<Callable<Scheduler>, Scheduler> f = schedulerInitHook;
        if (f == null) {
            return callScheduler(s);
        }
        return applyInitHook(f, s);
    }

    public static Scheduler decorateScheduler(Scheduler scheduler) {
        Objects.requireNonNull(scheduler, "scheduler == null");
        Function<Scheduler, Scheduler> f = schedulerHook;
        if (f == null) {
            return scheduler;
        }
        return (Scheduler) applyHook(f, scheduler);
    }
}
