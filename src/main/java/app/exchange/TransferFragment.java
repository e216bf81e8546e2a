/*
 * Shows a list of transfer tasks that a TransferScheduler keeps current. onViewCreated builds a
 * query, limited to one group when the arguments carry "grp", and starts the scheduler with this
 * fragment as its listener. Each scheduler callback copies the tasks it receives, then posts the
 * list change and the matching adapter notification to the main thread. TaskAdapter binds rows
 * from that same tasks list. Posted work is skipped while recyclerView has not been set, and
 * onDestroyView closes and drops the scheduler.
 */
package app.exchange;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnevo.xshare.R;

import java.util.ArrayList;
import java.util.List;

import app.holder.ItemViewHolder;
import app.transfer2.QueryBuilder;
import app.transfer2.TaskGroup;
import app.transfer2.TransferScheduler;
import app.transfer2.TransferTask;
import app.util.FileSizeFormatter;

/**
 * Transfer-record list: the tasks of one group (argument "grp", the group tag) or, without it,
 * every recorded transfer (history). Rows follow the scheduler's task updates.
 */
public class TransferFragment extends BaseFragment implements TransferScheduler.TaskListener {
    public static final String TAG = "TransferFragment";

    public RecyclerView recyclerView;
    /**
     * Changed only inside runnables posted to the main thread, so each change and its adapter
     * notification happen together and the adapter never sees a half-updated list.
     */
    public final ArrayList<TransferTask> tasks = new ArrayList<>();
    public final TaskAdapter adapter = new TaskAdapter();
    public TransferScheduler tracker;
    /**
     * Applied by applyTopOffset as the list's bottom padding. It is stored so that a value set
     * before the view exists is still applied in onViewCreated.
     */
    public int topOffset;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_resource, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        // With clipping off, rows scroll through the bottom padding instead of being cut off at
        // its edge.
        recyclerView.setClipToPadding(false);
        applyTopOffset();
        QueryBuilder query = new QueryBuilder();
        // Without a "grp" argument the query has no criterion, so every recorded transfer is
        // listed.
        if (getArguments() != null && getArguments().containsKey("grp")) {
            QueryBuilder.Criterion criterion = new QueryBuilder.Criterion(0, 22);
            criterion.setValue(getArguments().getLong("grp"));
            query.addCriterion(criterion);
        }
        // The scheduler reports through the TaskListener methods below. Each of them hands its
        // list change to mainHandler rather than touching tasks directly.
        tracker = new TransferScheduler(query, this);
        tracker.start();
    }

    /** Bottom inset kept free under the list (the host's bottom bar). */
    public void setTopOffset(int offset) {
        this.topOffset = offset;
        applyTopOffset();
    }

    /**
     * Does nothing until onViewCreated has set recyclerView; onViewCreated calls it again once the
     * list exists.
     */
    private void applyTopOffset() {
        if (recyclerView != null) {
            recyclerView.setPadding(0, 0, 0, topOffset);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (tracker != null) {
            // A recreated view builds and starts a fresh scheduler in onViewCreated, so the old
            // one is closed and cleared here.
            tracker.close();
            tracker = null;
        }
    }

    /**
     * Runs r on the main looper, and drops it when recyclerView is still null, meaning no list
     * exists to notify yet.
     */
    private void post(Runnable r) {
        mainHandler.post(() -> {
            if (recyclerView != null) {
                r.run();
            }
        });
    }

    @Override
    public void onTasksLoaded(List<TaskGroup> groups) {
        // Tasks are copied on the calling thread, so the posted runnable only swaps contents. For
        // example, groups holding 3 and 2 tasks give a list of 5, in group order and then in
        // getTasksById index order.
        ArrayList<TransferTask> loaded = new ArrayList<>();
        for (TaskGroup group : groups) {
            for (int i = 0; i < group.getTasksById().size(); i++) {
                loaded.add(group.getTasksById().valueAt(i));
            }
        }
        post(() -> {
            tasks.clear();
            tasks.addAll(loaded);
            adapter.notifyDataSetChanged();
        });
    }

    @Override
    public void onTaskUpdated(TransferTask task) {
        post(() -> {
            // indexOf relies on TransferTask.equals. An update for a task that is not listed is
            // ignored, not inserted.
            int index = tasks.indexOf(task);
            if (index >= 0) {
                adapter.notifyItemChanged(index);
            }
        });
    }

    @Override
    public void onGroupChanged(TaskGroup group) {
        ArrayList<TransferTask> added = new ArrayList<>();
        for (int i = 0; i < group.getTasksById().size(); i++) {
            added.add(group.getTasksById().valueAt(i));
        }
        post(() -> {
            for (TransferTask task : added) {
                // Only tasks not already listed are appended, so a group reported twice adds no
                // duplicates. The whole list is then redrawn because the inserted positions are
                // not tracked.
                if (!tasks.contains(task)) {
                    tasks.add(task);
                }
            }
            adapter.notifyDataSetChanged();
        });
    }

    @Override
    public void onTaskAdded(TransferTask task) {
        post(() -> {
            // A task that is already listed is skipped. A new one goes at the end, so its position
            // is size - 1.
            if (!tasks.contains(task)) {
                tasks.add(task);
                adapter.notifyItemInserted(tasks.size() - 1);
            }
        });
    }

    public class TaskAdapter extends RecyclerView.Adapter<ItemViewHolder> {
        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_transfer, parent, false));
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            TransferTask task = tasks.get(position);
            holder.setText(R.id.tv_name, task.getDevice());
            holder.setText(R.id.size, FileSizeFormatter.format(holder.itemView.getContext(), task.getTotalBytes()));
            holder.setText(R.id.tv_percent, task.getPercent() + "%");
        }

        @Override
        public int getItemCount() {
            return tasks.size();
        }
    }
}
