package app.lifecycle;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import target.ImageTarget;
import util.ListUtils;

/**
 * Backed by a WeakHashMap, so targets are only weakly held and drop out once nothing else
 * references them. Adding an equal target twice keeps one entry.
 */
public final class LifecycleTargetSet implements LifecycleDelegate {
    public final Set<ImageTarget<?>> targets = Collections.newSetFromMap(new WeakHashMap<>());

    @Override
    public void start() {
        // Each lifecycle call walks the list from getSnapshot rather than the live weak set.
        for (ImageTarget<?> target : ListUtils.getSnapshot(targets)) {
            target.start();
        }
    }

    @Override
    public void stop() {
        for (ImageTarget<?> target : ListUtils.getSnapshot(targets)) {
            target.stop();
        }
    }

    @Override
    public void onDestroy() {
        for (ImageTarget<?> target : ListUtils.getSnapshot(targets)) {
            target.onDestroy();
        }
    }

    public List<ImageTarget<?>> snapshot() {
        return ListUtils.getSnapshot(targets);
    }

    public void addTarget(ImageTarget<?> target) {
        targets.add(target);
    }

    public void removeTarget(ImageTarget<?> target) {
        targets.remove(target);
    }

    public void clear() {
        targets.clear();
    }
}
