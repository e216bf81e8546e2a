/*
 * Draws the exchange progress screen and one transfer row in it. The fragment inflates the
 * progress layout. Its quit path, confirmQuit, returns true at once when the Wi-Fi group is
 * already stopped. Otherwise it opens a dialog whose positive button stops all Wi-Fi activity, and
 * it returns false so the caller stays on screen. ProgressItemViewHolder keeps the last task,
 * progress status, percent and counters it saw. Its bind compares a task against those values and
 * runs only the view updates whose inputs changed.
 */
package app.exchange;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnevo.xshare.R;
import com.jalnevo.xshare.XShareApp;
import com.jalnevo.xshare.kp.APState;
import com.jalnevo.xshare.widget.CircleTextProgressView;

import app.core.WifiService;
import app.dialog.DialogBuilder;
import app.transfer2.TransferTask;
import app.util.FileSizeFormatter;

public class ExchangeBaseFragment extends Fragment {

    public void finishActivity() {
        getActivity().finish();
    }

    /**
     * Returns true when the caller may leave at once. False means the dialog is showing and the
     * user's choice decides what happens next. Choosing quit stops the service but does not finish
     * the activity here.
     */
    public boolean confirmQuit() {
        if (WifiService.getState() == APState.STATE_GROUP_STOPPED) {
            return true;
        }

        new DialogBuilder.Builder(requireActivity())
                .setCancelable(true).setCanceledOnTouchOutside(true).setTitle(R.string.quit_dialog_title).setMessage(R.string.exchange_stop_clone)
                .setPositiveButton(R.string.quit_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        WifiService.getInstance().stopAll();
                    }
                }).setNegativeButton(R.string.quit_dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
        // False comes back right after show(), before the user answers, because the dialog does
        // not block.
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_exchange_progress, container, false);
    }

    public static class ProgressItemViewHolder extends RecyclerView.ViewHolder {
        public TransferTask item;
        /**
         * Cached values from the last bind. Starting at -1 makes the first comparison differ from
         * a real reading, so the first bind refreshes those parts.
         */
        public int status = -1;
        /**
         * Starts at 0, so a first task already at 0 percent sets no flag through this field alone.
         */
        public float itemPercent = 0f;
        public int doneCount = -1;
        public long doneBytes = -1;

        public ImageView iconView;
        public TextView nameText;
        public TextView countText;
        public TextView percentText;
        public ImageView resultIcon;
        public CircleTextProgressView circleProgress;
        public Button actionButton;

        public ProgressItemViewHolder(View view) {
            super(view);
            iconView = view.findViewById(R.id.iv_icon);
            nameText = view.findViewById(R.id.tv_name);
            countText = view.findViewById(R.id.tv_count);
            percentText = view.findViewById(R.id.tv_percent);
            resultIcon = view.findViewById(R.id.iv_result);
            circleProgress = view.findViewById(R.id.circle_progress);
            actionButton = view.findViewById(R.id.action_btn);
        }

        // Returns which parts need a refresh: 1 = status views, 2 = count text, 4 = icon and name
        public int applyItemChanges(TransferTask task) {
            int flags = 0;
            if (this.item != task) {
                this.item = task;
                flags |= 4;
            }
            if (status != this.item.getProgress()) {
                status = this.item.getProgress();
                // Value 3 sets bits 1 and 2 together. A new status can switch the count text
                // between full totals and running values, so both the status views and the count
                // are redrawn.
                flags |= 3;
            }
            if (itemPercent != this.item.getPercent()) {
                itemPercent = this.item.getPercent();
                flags |= 1;
            }
            // Either counter moving refreshes the count text. Both are stored together so the text
            // never mixes an old count with new bytes.
            if (doneCount != this.item.getDirCurIndex() ||
                    doneBytes != this.item.getCurBytesTotal()) {
                doneCount = this.item.getDirCurIndex();
                doneBytes = this.item.getCurBytesTotal();
                flags |= 2;
            }
            return flags;
        }

        /**
         * Refreshes run in the order icon, count, status, each only when its bit is set. Example:
         * a task whose percent went from 40 to 45, with nothing else changed, yields flags 1, so
         * only updateStatus runs.
         */
        public void bind(TransferTask item) {
            int flags = applyItemChanges(item);
            if ((flags & 4) == 4) {
                updateIcon();
            }
            if ((flags & 2) == 2) {
                updateCount();
            }
            if ((flags & 1) == 1) {
                updateStatus();
            }
        }

        /**
         * States 8, 7 and 6, the ones updateIcon maps to message, call log and contact, show byte
         * sizes. Every other state shows done/total from getDirCount. Status 0 is the completed
         * status, so it shows the full total instead of the cached running value. Example:
         * doneCount 3 with getDirCount 10 while running shows 3/10.
         */
        public void updateCount() {
            if (item.getState() == 8 ||
                    item.getState() == 7 ||
                    item.getState() == 6) {
                if (status == 0) {
                    countText.setText(FileSizeFormatter.format(XShareApp.instance,
                            item.getTotalBytes()));
                } else {
                    countText.setText(
                            XShareApp.instance.getString(R.string.trans_file_info_running,
                                    FileSizeFormatter.format(XShareApp.instance, doneBytes),
                                    FileSizeFormatter.format(XShareApp.instance, item.getTotalBytes())));
                }
            } else {
                if (status == 0) {
                    countText.setText(String.format("%d/%d",
                            item.getDirCount(), item.getDirCount()));
                } else {
                    countText.setText(String.format("%d/%d",
                            doneCount, item.getDirCount()));
                }
            }
        }

        /**
         * Runs only when a different task object is bound, so a later state change on the same
         * object does not repaint the icon. States not listed fall back to the document icon and
         * file label.
         */
        public void updateIcon() {
            if (item.getState() == 5) {
                iconView.setImageResource(R.drawable.exchange_ic_app);
                nameText.setText(R.string.exchange_app);
            } else if (item.getState() == 2) {
                iconView.setImageResource(R.drawable.exchange_ic_music);
                nameText.setText(R.string.exchange_music);
            } else if (item.getState() == 1) {
                iconView.setImageResource(R.drawable.exchange_ic_pic);
                nameText.setText(R.string.exchange_pic);
            } else if (item.getState() == 3) {
                iconView.setImageResource(R.drawable.exchange_ic_video);
                nameText.setText(R.string.exchange_video);
            } else if (item.getState() == 6) {
                iconView.setImageResource(R.drawable.exchange_ic_contact);
                nameText.setText(R.string.exchange_contact);
            } else if (item.getState() == 7) {
                iconView.setImageResource(R.drawable.exchange_ic_phone);
                nameText.setText(R.string.exchange_calllog);
            } else if (item.getState() == 8) {
                iconView.setImageResource(R.drawable.exchange_ic_msg);
                nameText.setText(R.string.exchange_message);
            } else {
                iconView.setImageResource(R.drawable.exchange_ic_doc);
                nameText.setText(R.string.exchange_file);
            }
        }

        /**
         * Exactly one of percentText, circleProgress and resultIcon is visible for each status.
         * Status 0 shows the completed icon, 20 the progress ring and 10 the pending text. Any
         * other value shows the failed icon.
         */
        public void updateStatus() {
            if (status == 0) {
                percentText.setVisibility(View.GONE);
                circleProgress.setVisibility(View.GONE);
                resultIcon.setVisibility(View.VISIBLE);
                resultIcon.setImageResource(R.drawable.exchange_state_completed);
            } else if (status == 20) {
                percentText.setVisibility(View.GONE);
                circleProgress.setVisibility(View.VISIBLE);
                resultIcon.setVisibility(View.GONE);
                circleProgress.setCurrentPercent(itemPercent / 100f); // the ring takes a fraction, itemPercent is 0-100
            } else if (status == 10) {
                percentText.setVisibility(View.VISIBLE);
                circleProgress.setVisibility(View.GONE);
                resultIcon.setVisibility(View.GONE);
                percentText.setText(R.string.exchange_status_pending);
            } else {
                percentText.setVisibility(View.GONE);
                circleProgress.setVisibility(View.GONE);
                resultIcon.setVisibility(View.VISIBLE);
                resultIcon.setImageResource(R.drawable.exchange_failed);
            }
        }
    }

}
