/*
 * Sends the queued file items, tracks the transfer group's tasks and shows overall percent and
 * remaining-time hints. It ends in a success or stopped result. TransferScheduler callbacks become
 * handler messages on the main looper. There handleMessage rebuilds the row list or refreshes one
 * row, then calls updateProgress. Wi-Fi callbacks and the restore logic all end through
 * showResult, which moves state from 0 (running) to 1 (success) or 2 (stopped) only once.
 * Saved-state keys carry the state, the times and the byte total across recreation. onDestroy
 * stops the Wi-Fi service unless the activity is only changing configuration.
 */
package app.exchange;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnevo.xshare.R;
import com.jalnevo.xshare.kp.APInfo;
import com.jalnevo.xshare.kp.APState;
import com.jalnevo.xshare.widget.ExchangeProgressView;

import app.backup.FileItem;
import app.core.WifiCallback;
import app.core.WifiService;
import device.ConnectedDevice;
import app.share2.WebServerSetup;
import app.transfer2.QueryBuilder;
import app.transfer2.TaskGroup;
import app.transfer2.TransferScheduler;
import app.transfer2.TransferStats;
import app.transfer2.TransferTask;
import app.util.FileSizeFormatter;
import app.util.TimeFormatUtils;

import java.util.LinkedList;
import java.util.List;

public class ExchangeProgressFragment extends ExchangeBaseFragment implements View.OnClickListener, TransferScheduler.TaskListener, Handler.Callback {

    /**
     * Last remaining-time value shown. -1 forces the first hint to be written.
     */
    public long lastTimeHint = -1;
    /**
     * Both are elapsedRealtime milliseconds. 0 means not yet set, which is why each is filled only
     * while still 0.
     */
    public long startTime, endTime;
    /**
     * state is 0 while running, 1 after success and 2 after a stop. percent is the last whole
     * percent sent to the progress view.
     */
    public int state, percent;
    /**
     * Holds the group's total bytes. handleMessage fills it, and the success hint shows it.
     */
    public long timestamp;
    /**
     * True after a restore until the first group load or empty result arrives. The OK button stays
     * disabled during that time.
     */
    public boolean awaitingEnable;


    public Button sureButton;
    public ExchangeProgressView progressView;
    public RecyclerView listView;
    public ProgressAdapter adapter;
    public TextView checkingText;
    public TextView resultText;
    public TextView tipsText;

    public Handler handler;
    public TransferScheduler tracker;

    /**
     * Rows shown by the adapter. Each whole-group message rebuilds them, and single-task updates
     * scan them by id.
     */
    public LinkedList<TransferTask> items = new LinkedList<>();
    public final WifiCallback apListener = new WifiCallback() {

        @Override
        public void onStateChanged(int oldState, APState newState, int errorCode) {
            if (newState == APState.STATE_GROUP_STOPPED) {
                showResult(false);
            }
        }

        @Override
        public void onDataReceived(int type, byte[] content, String device) {
            // 101 ends the exchange successfully, 102 ends it as stopped
            if (type == 101) {
                WifiService.getInstance().stopAll();
                showResult(true);
            } else if (type == 102) {
                WifiService.getInstance().stopAll();
                showResult(false);
            }
        }

        @Override
        public void onDeviceDisconnected(ConnectedDevice device) {
            int count = WifiService.getInstance().getDeviceCount();
            if (count == 0) {
                WifiService.getInstance().stopAll();
                showResult(false);
            }
        }
    };


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        progressView = view.findViewById(R.id.exchangeCircleProgressView);
        checkingText = view.findViewById(R.id.tvChecking);
        resultText = view.findViewById(R.id.tvResult);
        tipsText = view.findViewById(R.id.tvTips);

        sureButton = view.findViewById(R.id.btn_sure);
        sureButton.setOnClickListener(this);
        listView = view.findViewById(R.id.rv_data_category);
        // Change animations are turned off so each notifyItemChanged redraws the row in place
        // rather than cross-fading it.
        RecyclerView.ItemAnimator itemAnimator = listView.getItemAnimator();
        if (itemAnimator != null) {
            ((DefaultItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        adapter = new ProgressAdapter();
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        listView.setAdapter(adapter);

        // Scheduler callbacks post to this main-looper handler, so all view work runs on the main
        // thread.
        handler = new Handler(Looper.getMainLooper(), this);
        WifiService.getInstance().addCallback(apListener);
        Bundle args = getArguments();
        long groupId = args.getLong("grpTag", -1);
        // After recreation the saved state decides the outcome. A state that was still running is
        // checked again against the current access point group and ends as stopped if it no longer
        // matches.
        if (savedInstanceState != null) {
            awaitingEnable = true;
            startTime = savedInstanceState.getLong("st");
            endTime = savedInstanceState.getLong("et");
            timestamp = savedInstanceState.getLong("ts");
            int cachedState = savedInstanceState.getInt("cs");
            if (cachedState == 0) {
                APInfo apInfo = WifiService.getInstance().getApInfo();
                if (apInfo == null || apInfo.getGroupTag() != groupId) {
                    showResult(false);
                    WifiService.getInstance().stopAll();
                }
            } else {
                showResult(cachedState == 1);
            }
            // The button waits for the first scheduler result, and handleMessage enables it again.
            sureButton.setEnabled(false);
            startTracking(groupId);
        } else {
            // Items are sent only when the access point belongs to this group. Otherwise the
            // screen ends at once as stopped.
            awaitingEnable = false;
            APInfo apInfo = WifiService.getInstance().getApInfo();
            if (apInfo != null && apInfo.getGroupTag() == groupId) {
                // takePending hands over the queued list and leaves an empty one, so a second call
                // sends nothing again.
                WebServerSetup.sendSortedItems(takePending());
                showSendingHint();
                startTracking(groupId);
            } else {
                showResult(false);
                WifiService.getInstance().stopAll();
            }
        }

    }

    /**
     * Queue filled through addPending before this screen opens and emptied by takePending.
     */
    public static LinkedList<FileItem> pendingItems = new LinkedList<>();

    public static void addPending(FileItem item) {
        pendingItems.add(item);
    }

    public static void clearPending() {
        pendingItems.clear();
    }

    public static LinkedList<FileItem> takePending() {
        LinkedList<FileItem> toSend = pendingItems;
        pendingItems = new LinkedList<>();
        return toSend;
    }

    public final void showSendingHint() {
        checkingText.setText(R.string.exchange_send_data);
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_sure) {
            // While running, the button asks before quitting. Once a result is shown, it closes
            // the activity.
            if (state != 0) {
                finishActivity();
            } else {
                confirmQuit();
            }
        }
    }


    @Override
    public void onTaskAdded(TransferTask task) {
    }

    @Override
    public void onTaskUpdated(TransferTask task) {
        // Only the task is posted from here. The row and the totals are refreshed on the main
        // thread.
        handler.sendMessage(handler.obtainMessage(1, task));
    }

    @Override
    public void onTasksLoaded(List<TaskGroup> results) {
        // Only the last group of the loaded list is shown. An empty list posts message 3, which
        // only enables the button again after a restore.
        if (results.size() > 0) {
            handler.sendMessage(handler.obtainMessage(0,
                    results.get(results.size() - 1)));
        } else {
            handler.sendEmptyMessage(3);
        }
    }

    @Override
    public void onGroupChanged(TaskGroup group) {
        handler.sendMessage(handler.obtainMessage(2, group));
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Messages 0 and 2 carry a whole TaskGroup, 1 carries a single TransferTask, and 3 carries
        // nothing.
        switch (msg.what) {
            case 0:
            case 2: {
                // The clock starts with the first group message, not at screen creation. Saved
                // state keeps it across restore.
                if (startTime == 0) {
                    startTime = SystemClock.elapsedRealtime();
                }
                items.clear();
                TaskGroup group = (TaskGroup) msg.obj;
                timestamp = group.totalBytes;
                // Rows are ordered completed, waiting, failed, paused, then others, so positions
                // can shift with each group message.
                items.addAll(group.getCompletedTasks());
                items.addAll(group.getWaitingTasks());
                items.addAll(group.getFailedTasks());
                items.addAll(group.getPausedTasks());
                items.addAll(group.getOtherTasks());
                adapter.notifyDataSetChanged();
                updateProgress();
                if (awaitingEnable) {
                    sureButton.setEnabled(true);
                    awaitingEnable = false;
                }
                return true;
            }
            case 1:
                TransferTask info = (TransferTask) msg.obj;
                // A linear search by id finds the row position. A task not in the list notifies no
                // row but still updates the totals.
                int loc = 0;
                for (TransferTask item : items) {
                    if (item.getId() == info.getId()) {
                        adapter.notifyItemChanged(loc);
                        break;
                    }
                    loc++;
                }
                updateProgress();
                return true;
            case 3:
                if (awaitingEnable) {
                    sureButton.setEnabled(true);
                    awaitingEnable = false;
                }
                return true;
        }
        return true;
    }


    @Override
    public void onDestroy() {
        // Stopping the service is skipped during a configuration change so the recreated fragment
        // can resume the same group. The tracker is closed in both cases.
        super.onDestroy();
        WifiService.getInstance().removeCallback(apListener);
        Activity activity = getActivity();
        if (activity != null) {
            if (!activity.isChangingConfigurations()) {
                WifiService.getInstance().stopAll();
            }
        }
        if (tracker != null) {
            tracker.close();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onViewCreated: cs is state, st start, et end and
        // ts total bytes.
        outState.putInt("cs", state);
        outState.putLong("st", startTime);
        outState.putLong("et", endTime);
        outState.putLong("ts", timestamp);
    }


    /**
     * Builds a query of three criteria, the second carrying groupId, and starts a scheduler that
     * reports to this fragment. Each call replaces the tracker field, and onDestroy closes only
     * the one held last.
     */
    public final void startTracking(long groupId) {
        QueryBuilder query = new QueryBuilder();
        QueryBuilder.Criterion criterion = new QueryBuilder.Criterion(0, 7);
        criterion.setValue(0);
        query.addCriterion(criterion);
        criterion = new QueryBuilder.Criterion(0, 22);
        criterion.setValue(groupId);
        query.addCriterion(criterion);
        criterion = new QueryBuilder.Criterion(0, 23);
        criterion.setValue(1);
        query.addCriterion(criterion);
        tracker = new TransferScheduler(query, this);
        tracker.start();
    }

    /**
     * The first reported outcome wins, because any call after state leaves 0 returns at once. An
     * end time already restored from saved state is kept.
     */
    public final void showResult(boolean success) {
        if (state != 0) {
            return;
        }
        if (success) {
            state = 1;
        } else {
            state = 2;
        }

        if (endTime == 0) {
            endTime = SystemClock.elapsedRealtime();
        }

        if (success) {
            progressView.animateProgress(1f, false);
            checkingText.setVisibility(View.GONE);
            resultText.setVisibility(View.VISIBLE);
            resultText.setText(R.string.exchange_success);
            tipsText.setVisibility(View.VISIBLE);
            // The elapsed time is converted from milliseconds to whole seconds. For example, start
            // 10000 and end 75000 gives 65.
            tipsText.setText(getString(R.string.exchange_total_send_time_hint,
                    FileSizeFormatter.format(getContext(), timestamp),
                    TimeFormatUtils.formatDurationShort((endTime - startTime) / 1000)));
        } else {
            progressView.setResult(false);
            tipsText.setVisibility(View.GONE);
            checkingText.setText(R.string.exchange_sending_stopped);
        }
        // Both outcomes turn the button into an OK button. onClick then finishes the activity
        // because state is no longer 0.
        sureButton.setBackgroundResource(R.drawable.round_btn_bg);
        sureButton.setText(R.string.dialog_ok);
    }

    public final void updateProgress() {
        // Sums over every row, so the percent covers all listed tasks together.
        long total = 0, completed = 0;
        for (TransferTask task : items) {
            total += task.getTotalBytes();
            completed += task.getCurBytesTotal();
        }
        // Integer percent of bytes done. For example, 300 done of 1200 gives 25. If the items hold
        // zero total bytes, the percent is 0.
        int newPercent = total == 0 ? 0 : (int) (100L * completed / total);
        // The view animates only when the whole percent changes, not on every byte update.
        if (newPercent != percent) {
            percent = newPercent;
            progressView.animateProgress(percent / 100f, true);
        }


        // The remaining-time hint is remaining bytes divided by the download speed estimate. It is
        // written only while running, and only when the value changes.
        if (state == 0) {
            long hint = (total - completed) / TransferStats.getDownloadStats()
                    .getSpeedEstimate();
            if (hint != lastTimeHint) {
                lastTimeHint = hint;
                checkingText.setText(getString(R.string.exchange_send_time_hint,
                        TimeFormatUtils.formatDurationShort(hint)));
            }
        }
    }

    /**
     * Binds rows from items by position. The holder's cached values keep each bind to the views
     * whose data changed.
     */
    public class ProgressAdapter extends RecyclerView.Adapter<ProgressItemViewHolder> {

        @Override
        public void onBindViewHolder(ProgressItemViewHolder holder,
                                     int position) {
            holder.bind(items.get(position));
        }

        @Override
        public ProgressItemViewHolder onCreateViewHolder(ViewGroup parent,
                                                         int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.exchange_progress_item, parent, false);
            return new ProgressItemViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

}
