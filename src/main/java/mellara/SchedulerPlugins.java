package mellara;

import java.util.Objects;
import java.util.concurrent.Callable;

import n6.i_2;

import s6.e_2;

import r6.a_2;

public final class SchedulerPlugins {
    /**
     * The hooks are volatile and read once into a local, so a concurrent change cannot swap the
     * hook between the null check and the call.
     */
    public static volatile e_2<Callable<i_2>, i_2> schedulerInitHook;
    public static volatile e_2<i_2, i_2> schedulerHook;

    /**
     * Any Throwable from the hook is passed to a_2.a, and whatever that returns is thrown.
     */
    public static <T, R> R applyHook(e_2<T, R> f, T arg) {
        try {
            return f.a(arg);
        } catch (Throwable ex) {
            throw a_2.a(ex);
        }
    }

    public static i_2 applyInitHook(e_2<Callable<i_2>, i_2> f, Callable<i_2> arg) {
        i_2 apply = applyHook(f, arg);
        Objects.requireNonNull(apply, "Scheduler Callable returned null");
        return apply;
    }

    public static i_2 callScheduler(Callable<i_2> s) {
        try {
            i_2 call = s.call();
            Objects.requireNonNull(call, "Scheduler Callable returned null");
            return call;
        } catch (Throwable ex) {
            throw a_2.a(ex);
        }
    }

    /**
     * Without an init hook the callable is invoked here. With one, the hook receives the callable
     * itself. A null scheduler is rejected either way.
     */
    public static i_2 initScheduler(Callable<i_2> s) {
        Objects.requireNonNull(s, "scheduler == null");
        e_2<Callable<i_2>, i_2> f = schedulerInitHook;
        if (f == null) {
            return callScheduler(s);
        }
        return applyInitHook(f, s);
    }

    public static i_2 decorateScheduler(i_2 scheduler) {
        Objects.requireNonNull(scheduler, "scheduler == null");
        e_2<i_2, i_2> f = schedulerHook;
        if (f == null) {
            // Without a hook the same instance is returned.
            return scheduler;
        }
        return (i_2) applyHook(f, scheduler);
    }
}
