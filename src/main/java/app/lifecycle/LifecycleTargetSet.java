/*
 * Forwards onStart, onStop and onDestroy to every registered Glide Target, iterating over what
 * ListUtils.getSnapshot returns rather than over the set itself. Targets are stored as weak keys
 * of a WeakHashMap, so one no longer strongly referenced elsewhere can drop out without
 * removeTarget. Adding the same target twice keeps a single entry.
 */
package app.lifecycle;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import com.bumptech.glide.manager.LifecycleListener;
import com.bumptech.glide.request.target.Target;
import util.ListUtils;

public final class LifecycleTargetSet implements LifecycleListener {
    public final Set<Target<?>> targets = Collections.newSetFromMap(new WeakHashMap<>());

    @Override
    public void onStart() {
        for (Target<?> target : ListUtils.getSnapshot(targets)) {
            target.onStart();
        }
    }

    @Override
    public void onStop() {
        for (Target<?> target : ListUtils.getSnapshot(targets)) {
            target.onStop();
        }
    }

    @Override
    public void onDestroy() {
        for (Target<?> target : ListUtils.getSnapshot(targets)) {
            target.onDestroy();
        }
    }

    public List<Target<?>> snapshot() {
        return ListUtils.getSnapshot(targets);
    }

    public void addTarget(Target<?> target) {
        targets.add(target);
    }

    public void removeTarget(Target<?> target) {
        targets.remove(target);
    }

    public void clear() {
        targets.clear();
    }
}
