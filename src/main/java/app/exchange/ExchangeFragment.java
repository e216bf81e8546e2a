/*
 * Tracks an incoming transfer group as a progress screen, then lets the user import the received
 * contacts, call log and SMS files. onViewCreated checks the group tag against the current access
 * point and starts a TransferScheduler. The scheduler's callbacks are posted to a main-looper
 * Handler, and handleMessage rebuilds or patches items, which ExchangeAdapter renders through
 * ItemViewHolder. updateProgress turns summed bytes into a percentage; once no task has progress
 * 10 or 20, it calls showOutcome, which settles sessionState and sets the action button's label
 * and tag. Imports go through ImportDataActivity with request code 1000, and onActivityResult maps
 * its int extras back to each row's importState. Session state, timing, total size and per-type
 * import states are saved and reapplied after recreation.
 */
package app.exchange;

import android.app.Activity;
import android.content.Intent;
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
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnevo.xshare.R;
import com.jalnevo.xshare.activity.FileExplorerActivity;
import com.jalnevo.xshare.activity.ImportDataActivity;
import com.jalnevo.xshare.kp.APInfo;
import com.jalnevo.xshare.kp.APState;
import com.jalnevo.xshare.widget.ExchangeProgressView;

import app.core.WifiCallback;
import app.core.WifiService;
import device.ConnectedDevice;
import app.resources.BooleanValues;
import app.transfer2.QueryBuilder;
import app.transfer2.TaskGroup;
import app.transfer2.TransferScheduler;
import app.transfer2.TransferStats;
import app.transfer2.TransferTask;
import app.util.AppStorage;
import app.util.FileSizeFormatter;
import app.util.TimeFormatUtils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ExchangeFragment extends ExchangeBaseFragment implements View.OnClickListener, TransferScheduler.TaskListener, Handler.Callback {
    /**
     * Created by startSession, it reports back through the TaskListener methods and is closed in
     * onDestroy.
     */
    public TransferScheduler transferSession;
    public ExchangeProgressView progressView;
    public Button actionButton;
    public ExchangeFragment.ExchangeAdapter adapter;
    /**
     * Rows shown by the adapter, in adapter position order; handleMessage rebuilds the list on
     * each group load and patches single entries by task id.
     */
    public LinkedList<ExchangeFragment.ImportItem> items = new LinkedList<>();
    /**
     * Both timestamps are SystemClock.elapsedRealtime milliseconds, with 0 meaning not yet set;
     * their difference gives the receive time shown on success.
     */
    public long startTime;
    public long endTime;
    public Handler handler;
    public TextView checkingText;
    public TextView resultText;
    public TextView tipsText;
    public int progressPercent;
    public View trophyView;
    // 0: receiving, 1: finished successfully, 2: stopped
    public int sessionState;
    /**
     * Byte total of the whole group, used as the denominator for the percentage in updateProgress.
     */
    public long totalSize;
    /**
     * True between a restore in onViewCreated and the first task load; during that time the action
     * button stays disabled and saved import states wait to be reapplied.
     */
    public boolean restoring;
    /**
     * Import states restored per type (call log, contacts, SMS) and written onto the matching
     * items once the group reloads.
     */
    public int callLogState;
    public int contactState;
    public int smsState;
    /**
     * Starts at -1 so that the first computed estimate always differs from it and is displayed.
     */
    public long lastRemainingTime = -1;
    /**
     * Peer identifier from the "peerDev" argument, used as the target of the final result code
     * sent in updateProgress.
     */
    public String peerDevice;
    /**
     * Ends the session as stopped when the last connected device leaves or the group stops;
     * showOutcome ignores these calls once an outcome is already set.
     */
    public final WifiCallback apListener = new WifiCallback() {
        @Override
        public void onDeviceDisconnected(ConnectedDevice device) {
            if (WifiService.getInstance().getDeviceCount() == 0) {
                WifiService.getInstance().stopAll();
                ExchangeFragment.this.showOutcome(false);
            }

        }

        @Override
        public void onStateChanged(int state, APState ap, int prev) {
            if (ap == APState.STATE_GROUP_STOPPED) {
                ExchangeFragment.this.showOutcome(false);
            }

        }
    };

    @Override
    public void onTaskAdded(TransferTask data) {
    }

    @Override
    public void onTaskUpdated(TransferTask data) {
        // Scheduler callbacks are only forwarded as messages, so that handleMessage touches views
        // and items on the main looper.
        this.handler.sendMessage(this.handler.obtainMessage(1, data));
    }

    @Override
    public void onTasksLoaded(List<TaskGroup> tasks) {
        // Only the last group in the list is shown; an empty list sends message 3 so that a
        // restore can still re-enable the button.
        if (tasks.size() > 0) {
            this.handler.sendMessage(this.handler.obtainMessage(0, tasks.get(tasks.size() - 1)));
        } else {
            this.handler.sendEmptyMessage(3);
        }

    }

    @Override
    public void onGroupChanged(TaskGroup group) {
        this.handler.sendMessage(this.handler.obtainMessage(2, group));
    }

    // 0/2: whole group loaded or changed, 1: a single task updated, 3: no group found
    @Override
    public boolean handleMessage(Message msg) {
        TransferTask t;
        int ix;
        Iterator it;
        ExchangeFragment.ImportItem item;
        switch(msg.what) {
            case 0:
            case 2:
                // The first load sets the start of the receive timer, and later loads keep it.
                if (this.startTime == 0L) {
                    this.startTime = SystemClock.elapsedRealtime();
                }

                // The list is rebuilt from scratch in a set order (completed, waiting, failed,
                // paused, then other tasks), so row positions can shift between loads.
                this.items.clear();
                TaskGroup gp = (TaskGroup)msg.obj;
                this.totalSize = gp.totalBytes;
                this.addEntries(gp.getCompletedTasks());
                this.addEntries(gp.getWaitingTasks());
                this.addEntries(gp.getFailedTasks());
                this.addEntries(gp.getPausedTasks());
                this.addEntries(gp.getOtherTasks());
                // After a restore, the saved per-type import state replaces the default set by
                // addEntries; a type with no saved key gets 0.
                if (this.restoring) {
                    it = this.items.iterator();

                    while(it.hasNext()) {
                        item = (ExchangeFragment.ImportItem)it.next();
                        if (item.data.getProgress() == 0) {
                            if (item.data.getState() == 7) {
                                item.importState = this.callLogState;
                            } else if (item.data.getState() == 6) {
                                item.importState = this.contactState;
                            } else if (item.data.getState() == 8) {
                                item.importState = this.smsState;
                            }
                        }
                    }

                    this.actionButton.setEnabled(true);
                    this.restoring = false;
                    // If the restored session had already ended, the button label and tag are
                    // recomputed from the restored import states.
                    if (this.sessionState != 0) {
                        this.refreshActionButton();
                    }
                }

                this.adapter.notifyDataSetChanged();
                this.updateProgress();
                break;
            case 1:
                t = (TransferTask)msg.obj;
                ix = 0;
                it = this.items.iterator();

                while(it.hasNext()) {
                    item = (ExchangeFragment.ImportItem)it.next();
                    // ix counts positions until the task with the same id is found, so the
                    // notified position matches the adapter row; an unknown id changes no row, but
                    // progress is still recomputed.
                    if (item.data.getId() != t.getId()) {
                        ++ix;
                    } else {
                        if (item.data.getProgress() == 0 && (item.data.getState() == 6 || item.data.getState() == 7 || item.data.getState() == 8)) {
                            item.importState = 1;
                        }

                        this.adapter.notifyItemChanged(ix);
                        break;
                    }
                }

                this.updateProgress();
                break;
            case 3:
                if (this.restoring) {
                    this.actionButton.setEnabled(true);
                    this.restoring = false;
                }
        }

        return true;
    }

    public final void addEntries(List<TransferTask> points) {
        Iterator it = points.iterator();

        while(it.hasNext()) {
            TransferTask point = (TransferTask)it.next();
            ExchangeFragment.ImportItem item = new ExchangeFragment.ImportItem();
            item.data = point;
            // Tasks in the contact, call-log and SMS states (6, 7, 8) that show progress 0 start
            // as ready to import (1); all other tasks start at 0.
            if (point.getProgress() == 0 && (point.getState() == 6 || point.getState() == 7 || point.getState() == 8)) {
                item.importState = 1;
            }

            this.items.add(item);
        }

    }

    /**
     * Sums the current bytes of all items and derives a percentage; while still receiving, it
     * either ends the session or refreshes the remaining-time hint.
     */
    public final void updateProgress() {
        long sum = 0L;
        boolean success = true;
        boolean pending = true;

        ExchangeFragment.ImportItem item;
        for(Iterator it = this.items.iterator(); it.hasNext(); sum += item.data.getCurBytesTotal()) {
            item = (ExchangeFragment.ImportItem)it.next();
            // pending stays true only if no item has progress 10 or 20, which is the signal that
            // nothing is still moving.
            if (pending && (item.data.getProgress() == 10 || item.data.getProgress() == 20)) {
                pending = false;
            }

            // success needs every item at progress 0, and a single item in any other state makes
            // it false; an empty list keeps both flags true.
            if (success && item.data.getProgress() != 0) {
                success = false;
            }
        }

        int progress;
        if (success) {
            progress = 100;
        } else {
            // Example: a totalSize of 2000 with 500 bytes so far gives 500*100/2000 = 25; a zero
            // total shows 0.
            progress = this.totalSize == 0 ? 0 : (int)(sum * 100L / this.totalSize);
        }

        // The animation restarts only when the whole-number percentage changes.
        if (progress != this.progressPercent) {
            this.progressPercent = progress;
            this.progressView.animateProgress((float)progress / 100.0F, true);
        }

        if (this.sessionState == 0) {
            if (pending) {
                // Once nothing is moving, the outcome is shown and 101 (success) or 102
                // (otherwise) is sent to the peer; showOutcome moves sessionState off 0, so this
                // branch runs once.
                this.showOutcome(success);
                WifiService.getInstance().sendData(success ? 101 : 102, null, this.peerDevice);
            } else {
                // Remaining bytes are divided by the speed estimate, and the label is rewritten
                // only when the result changes; for example, 6000 bytes left at 2000 gives 3.
                long spd = TransferStats.getUploadStats().getSpeedEstimate();
                long remaining = (this.totalSize - sum) / spd;
                if (remaining != this.lastRemainingTime) {
                    this.lastRemainingTime = remaining;
                    this.checkingText.setText(this.getString(R.string.exchange_recv_time_hint, new Object[]{TimeFormatUtils.formatDurationShort(remaining)}));
                }
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 1000 is the request code used for every import launch.
        if (resultCode == Activity.RESULT_OK && requestCode == 1000) {
            // Each returned extra is an int result code for one type and is applied to the
            // matching row.
            if (intent.hasExtra("sms")) {
                this.updateImportResult(8, intent.getIntExtra("sms", 0));
            }

            if (intent.hasExtra("call-log")) {
                this.updateImportResult(7, intent.getIntExtra("call-log", 0));
            }

            if (intent.hasExtra("contact")) {
                this.updateImportResult(6, intent.getIntExtra("contact", 0));
            }

            // The button disabled by onClick before startImport is re-enabled and relabelled only
            // after the session has ended; while receiving, it keeps its quit role.
            if (this.sessionState != 0) {
                this.actionButton.setEnabled(true);
                this.refreshActionButton();
            }
        } else if (requestCode == 1000) {
            for (ExchangeFragment.ImportItem item : this.items) {
                if (item.importState == 2) {
                    item.importState = 1;
                }
            }

            this.adapter.notifyDataSetChanged();
            if (this.sessionState != 0) {
                this.actionButton.setEnabled(true);
                this.refreshActionButton();
            }
        }

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_sure) {
            if (this.sessionState != 0) {
                // The tag set by refreshActionButton picks the action: 1 imports every pending
                // type, and anything else closes the activity. The button stays disabled until the
                // import result returns.
                if ((Integer)v.getTag() == 1) {
                    v.setEnabled(false);
                    this.startImport();
                } else {
                    this.finishActivity();
                }
            } else {
                // While still receiving, the button acts as a quit request.
                this.confirmQuit();
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener is removed first; the connection is stopped only when the activity is not
        // just being recreated for a configuration change, so a rotation keeps it running.
        WifiService.getInstance().removeCallback(this.apListener);
        if (this.getActivity() != null && !this.getActivity().isChangingConfigurations()) {
            WifiService.getInstance().stopAll();
        }

        if (this.transferSession != null) {
            this.transferSession.close();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys cs, st, et and ts carry session state, timing and total size; per-type import
        // states go under cls, cts and sms and are read back in onViewCreated.
        outState.putInt("cs", this.sessionState);
        outState.putLong("st", this.startTime);
        outState.putLong("et", this.endTime);
        outState.putLong("ts", this.totalSize);
        Iterator it = this.items.iterator();

        while(it.hasNext()) {
            ExchangeFragment.ImportItem item = (ExchangeFragment.ImportItem)it.next();
            if (item.data.getProgress() == 0) {
                if (item.data.getState() == 7) {
                    outState.putInt("cls", item.importState);
                } else if (item.data.getState() == 6) {
                    outState.putInt("cts", item.importState);
                } else if (item.data.getState() == 8) {
                    outState.putInt("sms", item.importState);
                }
            }
        }

    }

    @Override
    public void onViewCreated(View view, Bundle saved) {
        this.progressView = view.findViewById(R.id.exchangeCircleProgressView);
        this.trophyView = view.findViewById(R.id.exchange_end_trophy);
        this.checkingText = view.findViewById(R.id.tvChecking);
        this.resultText = view.findViewById(R.id.tvResult);
        this.tipsText = view.findViewById(R.id.tvTips);
        this.actionButton = view.findViewById(R.id.btn_sure);
        this.actionButton.setOnClickListener(this);
        RecyclerView lv = view.findViewById(R.id.rv_data_category);
        // Change animations are turned off so that frequent notifyItemChanged calls rebind rows in
        // place without a cross-fade.
        DefaultItemAnimator r = (DefaultItemAnimator)lv.getItemAnimator();
        if (r != null) {
            r.setSupportsChangeAnimations(false);
        }

        this.adapter = new ExchangeFragment.ExchangeAdapter();
        LinearLayoutManager lm = new LinearLayoutManager(this.getContext());
        lv.setLayoutManager(lm);
        lv.setAdapter(this.adapter);
        // The handler must exist before startSession, because scheduler callbacks post to it.
        this.handler = new Handler(Looper.getMainLooper(), this);
        WifiService.getInstance().addCallback(this.apListener);
        long gid = this.getArguments().getLong("grpTag", -1L);
        this.peerDevice = this.getArguments().getString("peerDev", "");
        if (saved != null) {
            this.restoring = true;
            this.startTime = saved.getLong("st");
            this.endTime = saved.getLong("et");
            this.totalSize = saved.getLong("ts");
            int ok = saved.getInt("cs");
            this.callLogState = saved.getInt("cls", 0);
            this.contactState = saved.getInt("cts", 0);
            this.smsState = saved.getInt("sms", 0);
            // A session saved while receiving survives only if the current access point still
            // carries the same group tag; otherwise it is ended as stopped.
            if (ok == 0) {
                APInfo ai = WifiService.getInstance().getApInfo();
                if (ai == null || ai.getGroupTag() != gid) {
                    this.showOutcome(false);
                    WifiService.getInstance().stopAll();
                }
            } else {
                // An already-ended session redisplays its outcome; endTime was restored first, so
                // the original duration is kept.
                this.showOutcome(ok == 1);
            }

            // The button stays disabled until handleMessage reapplies the saved import states
            // (message 0 or 2) or finds no group (message 3).
            this.actionButton.setEnabled(false);
            this.startSession(gid);
        } else {
            this.restoring = false;
            APInfo ai = WifiService.getInstance().getApInfo();
            // A fresh start needs the access point to belong to the requested group; otherwise the
            // session ends at once as stopped.
            if (ai != null && ai.getGroupTag() == gid) {
                this.showPreparing();
                this.startSession(gid);
            } else {
                this.showOutcome(false);
                WifiService.getInstance().stopAll();
            }
        }

    }

    // Bits of items still to import: 4 contacts, 2 call log, 1 SMS
    public final int computeImportMask() {
        int flag = 0;
        Iterator it = this.items.iterator();

        while(it.hasNext()) {
            ExchangeFragment.ImportItem item = (ExchangeFragment.ImportItem)it.next();
            // Imported rows (3) are skipped, while ready, importing, failed and denied rows still
            // count; for example, pending contacts and SMS give 4 | 1 = 5.
            if (item.data.getProgress() == 0 && item.importState != 3) {
                if (item.data.getState() == 6) {
                    flag |= 4;
                } else if (item.data.getState() == 7) {
                    flag |= 2;
                } else if (item.data.getState() == 8) {
                    flag |= 1;
                }
            }
        }

        return flag;
    }

    /**
     * Collects one file path per pending type, marks those rows importing (2) and launches a
     * single import screen with request code 1000; if several rows share a type, the last path
     * wins.
     */
    public final void startImport() {
        String path_ct = null;
        String path_sm = null;
        String path_cl = null;
        Iterator it = this.items.iterator();

        while(it.hasNext()) {
            ExchangeFragment.ImportItem item = (ExchangeFragment.ImportItem)it.next();
            if (item.data.getProgress() == 0 && item.importState != 3) {
                if (item.data.getState() == 6) {
                    path_ct = item.data.getFile().getPath();
                    item.importState = 2;
                } else if (item.data.getState() == 7) {
                    path_cl = item.data.getFile().getPath();
                    item.importState = 2;
                } else if (item.data.getState() == 8) {
                    path_sm = item.data.getFile().getPath();
                    item.importState = 2;
                }
            }
        }

        this.adapter.notifyDataSetChanged();
        Intent in = new Intent(this.getActivity(), ImportDataActivity.class);
        if (path_ct != null) {
            in.putExtra("contact", path_ct);
        }

        if (path_sm != null) {
            in.putExtra("sms", path_sm);
        }

        if (path_cl != null) {
            in.putExtra("call-log", path_cl);
        }

        this.startActivityForResult(in, 1000);
    }

    public final void showPreparing() {
        this.checkingText.setText(R.string.exchange_prepare_received_data);
    }

    public final void startSession(long gid) {
        // Builds a query of three criteria, one of which carries the group tag gid, and starts a
        // scheduler that reports through this fragment's TaskListener methods.
        QueryBuilder qb = new QueryBuilder();
        QueryBuilder.Criterion cr = new QueryBuilder.Criterion(0, 7);
        cr.setValue(1);
        qb.addCriterion(cr);
        cr = new QueryBuilder.Criterion(0, 22);
        cr.setValue(gid);
        qb.addCriterion(cr);
        cr = new QueryBuilder.Criterion(0, 23);
        cr.setValue(1);
        qb.addCriterion(cr);
        this.transferSession = new TransferScheduler(qb, this);
        this.transferSession.start();
    }

    // Result codes from the import screen: 2 error, 1 denied, anything else success
    public final void updateImportResult(int type, int state) {
        // i tracks the adapter position; only the first row of the given type is updated, and the
        // outer loop always returns after one pass.
        int i = 0;
        Iterator it = this.items.iterator();

        while(true) {
            while(it.hasNext()) {
                ExchangeFragment.ImportItem item = (ExchangeFragment.ImportItem)it.next();
                if (item.data.getState() != type) {
                    ++i;
                } else {
                    if (state == 2) {
                        item.importState = 4;
                    } else if (state == 1) {
                        item.importState = 5;
                    } else {
                        item.importState = 3;
                    }

                    this.adapter.notifyItemChanged(i);
                    break;
                }
            }

            return;
        }
    }

    /**
     * Settles the session once: the first call while receiving sets endTime and sessionState to 1
     * or 2, and later calls do nothing.
     */
    public final void showOutcome(boolean success) {
        if (this.sessionState == 0) {
            if (this.endTime == 0L) {
                this.endTime = SystemClock.elapsedRealtime();
            }

            if (success) {
                this.sessionState = 1;
            } else {
                this.sessionState = 2;
            }

            this.actionButton.setBackgroundResource(R.drawable.round_btn_bg);
            if (success) {
                this.trophyView.setVisibility(View.VISIBLE);
                this.progressView.setVisibility(View.INVISIBLE);
                this.checkingText.setVisibility(View.GONE);
                this.resultText.setVisibility(View.VISIBLE);
                this.resultText.setText(R.string.exchange_success);
                this.tipsText.setVisibility(View.VISIBLE);
                // Example: a startTime of 10000 and an endTime of 70000 ms give 60, which is
                // passed to the duration formatter.
                this.tipsText.setText(this.getString(R.string.exchange_total_receive_time_hint, new Object[]{FileSizeFormatter.format(this.getContext(), this.totalSize), TimeFormatUtils.formatDurationShort((this.endTime - this.startTime) / 1000L)}));
            } else {
                this.progressView.setResult(false);
                this.tipsText.setVisibility(View.GONE);
                this.checkingText.setText(R.string.exchange_receiving_stopped);
            }

            this.refreshActionButton();
        }

    }

    /**
     * Sets tag 1 with the import label when any type remains to import, otherwise tag 0 with the
     * OK label; onClick reads this tag.
     */
    public final void refreshActionButton() {
        int mask = this.computeImportMask();
        if (mask != 0) {
            this.actionButton.setText(R.string.exchange_import_data);
            this.actionButton.setTag(1);
        } else {
            this.actionButton.setTag(0);
            this.actionButton.setText(R.string.dialog_ok);
        }

    }

    /**
     * Pairs a transfer task with its import state for one row.
     */
    public static class ImportItem {
        public TransferTask data;
        // 0: none, 1: ready to import, 2: importing, 3: imported, 4: import error, 5: import denied
        public int importState;

        public ImportItem() {
        }
    }

    /**
     * Row holder that adds an import status line and an import or view button to the base progress
     * row.
     */
    public class ItemViewHolder extends ExchangeBaseFragment.ProgressItemViewHolder implements View.OnClickListener {
        public ExchangeFragment.ImportItem importItem;
        /**
         * The last import state rendered, compared in bind so that views are rebuilt only when it
         * or the task status changes.
         */
        public int lastState;
        public TextView statusText;

        public ItemViewHolder(View itemView) {
            super(itemView);
            this.statusText = itemView.findViewById(R.id.tv_import_status);
            this.actionButton.setOnClickListener(this);
        }

        public void bind(ExchangeFragment.ImportItem item) {
            this.importItem = item;
            int n = this.applyItemChanges(item.data);
            // Bits from applyItemChanges select the refreshes: 4 updates the icon, 2 the count and
            // 1 the status views.
            if ((n & 4) == 4) {
                this.updateIcon();
            }

            if ((n & 2) == 2) {
                this.updateCount();
            }

            if ((n & 1) == 1 || this.lastState != item.importState) {
                this.lastState = item.importState;
                this.updateViews();
            }

        }

        public void updateViews() {
            // Any import state hides the transfer widgets and shows the count; error and denied
            // swap the count for a status message, and both offer the import button again.
            if (this.lastState != 0) {
                this.percentText.setVisibility(View.GONE);
                this.circleProgress.setVisibility(View.GONE);
                this.resultIcon.setVisibility(View.GONE);
                this.actionButton.setVisibility(View.GONE);
                this.countText.setVisibility(View.VISIBLE);
                this.statusText.setVisibility(View.GONE);
                if (this.lastState == 1) {
                    this.actionButton.setVisibility(View.VISIBLE);
                    this.actionButton.setText(R.string.exchange_import);
                } else if (this.lastState == 3) {
                    this.percentText.setVisibility(View.VISIBLE);
                    this.percentText.setText(R.string.exchange_import_success);
                } else if (this.lastState == 2) {
                    this.percentText.setVisibility(View.VISIBLE);
                    this.percentText.setText(R.string.exchange_data_importing);
                } else if (this.lastState == 4 || this.lastState == 5) {
                    this.actionButton.setVisibility(View.VISIBLE);
                    this.actionButton.setText(R.string.exchange_import);
                    this.countText.setVisibility(View.GONE);
                    this.statusText.setVisibility(View.VISIBLE);
                    if (this.lastState == 5) {
                        this.statusText.setText(R.string.import_denied);
                    } else {
                        this.statusText.setText(R.string.import_error);
                    }
                }
            } else {
                this.actionButton.setVisibility(View.GONE);
                // With no import state, a state-5 task whose status is 0 gets a view button, and
                // other rows show the normal transfer status.
                if (this.status == 0 && this.item.getState() == 5) {
                    this.percentText.setVisibility(View.GONE);
                    this.circleProgress.setVisibility(View.GONE);
                    this.resultIcon.setVisibility(View.GONE);
                    this.actionButton.setVisibility(View.VISIBLE);
                    this.actionButton.setText(R.string.exchange_view);
                } else {
                    this.updateStatus();
                }
            }

        }

        @Override
        public void onClick(View v) {
            Intent in;
            // State 5 opens the file explorer at the app directory. States 6, 8 and 7 launch a
            // single-type import with request code 1000 and mark the row importing at once, so
            // onActivityResult can settle or revert it.
            if (this.importItem.data.getState() == 5) {
                in = new Intent(ExchangeFragment.this.getActivity(), FileExplorerActivity.class);
                in.putExtra("path", AppStorage.appDir.getAbsolutePath());
                ExchangeFragment.this.startActivity(in);
            } else {
                if (this.importItem.data.getState() == 6) {
                    in = new Intent(ExchangeFragment.this.getActivity(), ImportDataActivity.class);
                    in.putExtra("contact", this.importItem.data.getFile().getPath());
                    ExchangeFragment.this.startActivityForResult(in, 1000);
                    this.importItem.importState = 2;
                    this.lastState = 2;
                    this.updateViews();
                } else if (this.importItem.data.getState() == 8) {
                    // SMS import runs only when the SMS flag is enabled; otherwise a toast is
                    // shown and the row state stays unchanged.
                    if (BooleanValues.smsEnabled) {
                        in = new Intent(ExchangeFragment.this.getActivity(), ImportDataActivity.class);
                        in.putExtra("sms", this.importItem.data.getFile().getPath());
                        ExchangeFragment.this.startActivityForResult(in, 1000);
                        this.importItem.importState = 2;
                        this.lastState = 2;
                        this.updateViews();
                    } else {
                        Toast.makeText(ExchangeFragment.this.getContext(), R.string.gp_no_sms, Toast.LENGTH_SHORT).show();
                    }
                } else if (this.importItem.data.getState() == 7) {
                    in = new Intent(ExchangeFragment.this.getActivity(), ImportDataActivity.class);
                    in.putExtra("call-log", this.importItem.data.getFile().getPath());
                    ExchangeFragment.this.startActivityForResult(in, 1000);
                    this.importItem.importState = 2;
                    this.lastState = 2;
                    this.updateViews();
                }

            }
        }
    }

    public class ExchangeAdapter extends RecyclerView.Adapter<ExchangeFragment.ItemViewHolder> {
        public ExchangeAdapter() {
        }

        @Override
        public void onBindViewHolder(ExchangeFragment.ItemViewHolder holder, int position) {
            // Positions index straight into items, so the row order is the list order.
            ExchangeFragment.ImportItem item = (ExchangeFragment.ImportItem)ExchangeFragment.this.items.get(position);
            holder.bind(item);
        }

        @Override
        public ExchangeFragment.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.exchange_progress_item, parent, false);
            return ExchangeFragment.this.new ItemViewHolder(root);
        }

        @Override
        public int getItemCount() {
            return ExchangeFragment.this.items.size();
        }
    }
}
