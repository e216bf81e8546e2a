/*
 * Lists the data on the sending phone by category, lets the user choose which categories to send,
 * and hands the chosen files to the transfer screen. A background task scans each category and
 * posts one TransferItem per non-empty category to a main-looper Handler, whose handleMessage adds
 * it to items and updates the RecyclerView and the size and time summary. The MediaRepository
 * singleton is shared state: it is reset before loading, fed by each loaded item, read for
 * per-type counts and sizes, and drained on confirm. Loading starts after permissions are granted,
 * either at once or via onActivityResult.
 */
package app.exchange;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.jalnevo.xshare.R;
import com.jalnevo.xshare.XShareApp;
import com.jalnevo.xshare.activity.CloneExplorerActivity;
import com.jalnevo.xshare.activity.PhoneCloneActivity;
import com.jalnevo.xshare.widget.SlideTipsView;

import app.backup.BackupHelper;
import app.backup.BackupResult;
import app.backup.BackupCategory;
import app.backup.FileGroupList;
import app.backup.FileItem;
import app.backup.FileManager;
import app.backup.MediaRepository;
import app.dialog.DialogBuilder;
import app.resources.BooleanValues;
import app.share2.TaskExecutor;
import app.transfer2.TransferStats;
import app.util.FileSizeFormatter;
import app.util.PermissionChecker;
import app.util.TimeFormatUtils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Implements Handler.Callback so that handleMessage runs on the main-looper handler built in
 * onViewCreated; the loader thread changes UI state only through that handler.
 */
public class OldPhoneDataFragment extends Fragment implements View.OnClickListener, Handler.Callback {
    /**
     * Message codes handled by handleMessage; each OP_DATA_ITEM_LOADED message carries a
     * TransferItem in msg.obj.
     */
    private final static int OP_DATA_ITEM_LOADED = 1;
    private final static int OP_DATA_ITEM_REFRESH = 2;
    /**
     * Sent last by loadItems from the same thread as the category messages, so it is queued after
     * them. It is not sent when the loader returns early because getActivity() is null.
     */
    private final static int OP_DATA_ITEM_LOAD_ENDED = 3;
    /**
     * Passed to PermissionChecker.requestFromFragment. onActivityResult treats this code as the
     * end of the permission flow and starts loadItems; it treats any other code as a return from
     * the explorer.
     */
    private final static int REQ_PERMISSION = 0x7890;
    /**
     * Changed only on the main thread in handleMessage. Adapter positions index straight into it,
     * in the order the loader posted the categories.
     */
    public final List<TransferItem> items = new LinkedList<>();
    public View loadingView;
    public View shieldView;
    public RecyclerView categoryList;
    public TextView selectedCountText;
    public TextView remainTimeText;
    public SlideTipsView tipsView;
    public View confirmButton;
    public Handler handler;
    public ObjectAnimator rotateAnimator;
    /**
     * Sum of getTotalSize over the selected items, recomputed by updateSummary. When it is zero,
     * confirm shows the nothing-selected dialog instead of proceeding.
     */
    public long selectedBytes;
    public LinearLayoutManager layoutManager;
    public CategoryAdapter adapter;

    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        public CheckBox checkBox;
        public ImageView iconView;
        public TextView nameText;
        public TextView countText;
        public View arrowView;
        public TransferItem item;

        public CategoryViewHolder(View view) {
            super(view);
            this.checkBox = view.findViewById(R.id.iv_selected);
            this.iconView = view.findViewById(R.id.iv_icon);
            this.nameText = view.findViewById(R.id.tv_name);
            this.countText = view.findViewById(R.id.tv_count);
            TextView sizeText = view.findViewById(R.id.tv_size);
            this.arrowView = view.findViewById(R.id.next_layer_arrow);
        }

        /**
         * Icon, label, arrow and click listener are rebuilt only when the holder receives a
         * different item. The checkbox and count are refreshed on every bind, so
         * notifyDataSetChanged still updates selection and counts.
         */
        public void bindItem(TransferItem data) {
            if (this.item != data) {
                this.item = data;
                // Reset to visible on each new item because a recycled holder may have hidden the
                // arrow for a contacts, message or call-log row.
                this.arrowView.setVisibility(View.VISIBLE);
                // The type chooses the icon and label; any type not matched below gets the file
                // icon and label.
                if (this.item.type == 5) {
                    this.iconView.setImageResource(R.drawable.exchange_ic_app);
                    this.nameText.setText(R.string.exchange_app);
                } else if (this.item.type == 2) {
                    this.iconView.setImageResource(R.drawable.exchange_ic_music);
                    this.nameText.setText(R.string.exchange_music);
                } else if (this.item.type == 3) {
                    this.iconView.setImageResource(R.drawable.exchange_ic_pic);
                    this.nameText.setText(R.string.exchange_pic);
                } else if (this.item.type == 1) {
                    this.iconView.setImageResource(R.drawable.exchange_ic_video);
                    this.nameText.setText(R.string.exchange_video);
                } else if (this.item.type == 8) {
                    this.iconView.setImageResource(R.drawable.exchange_ic_contact);
                    this.nameText.setText(R.string.exchange_contact);
                    // Types 8, 10 and 9 hide the arrow, matching the click listener below, which
                    // opens no explorer for these three types.
                    this.arrowView.setVisibility(View.GONE);
                } else if (this.item.type == 10) {
                    this.iconView.setImageResource(R.drawable.exchange_ic_msg);
                    this.nameText.setText(R.string.exchange_message);
                    this.arrowView.setVisibility(View.GONE);
                } else if (this.item.type == 9) {
                    this.iconView.setImageResource(R.drawable.exchange_ic_phone);
                    this.nameText.setText(R.string.exchange_calllog);
                    this.arrowView.setVisibility(View.GONE);
                } else {
                    this.iconView.setImageResource(R.drawable.exchange_ic_doc);
                    this.nameText.setText(R.string.exchange_file);
                }
                // Tapping a row opens CloneExplorerActivity with the item's type under "category"
                // and request code 100. Because 100 is not REQ_PERMISSION, the result comes back
                // through onActivityResult as an OP_DATA_ITEM_REFRESH message.
                this.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (CategoryViewHolder.this.item.type != 8 && CategoryViewHolder.this.item.type != 10) {
                            if (CategoryViewHolder.this.item.type != 9) {
                                Intent intent = new Intent(OldPhoneDataFragment.this.getActivity(), CloneExplorerActivity.class);
                                intent.putExtra("category", CategoryViewHolder.this.item.type);
                                OldPhoneDataFragment.this.startActivityForResult(intent, 100);
                            }
                        }
                    }
                });
            }
            // The listener from the previous bind is still attached here. It reads this.item,
            // which already points at data, so it writes back the same value and only recomputes
            // the summary.
            this.checkBox.setChecked(this.item.selected);
            // A toggle stores the choice on the item and recomputes the selected size and
            // remaining time.
            this.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    CategoryViewHolder.this.item.selected = isChecked;
                    OldPhoneDataFragment.this.updateSummary();
                }
            });
            this.countText.setText(data.getCountLabel());
        }
    }

    /**
     * One category row. Contacts, messages and call log carry a sourceInfo; media categories carry
     * a scanned count and, until it is handed over, a temporary entries repository.
     */
    public static class TransferItem {
        public int type;
        /**
         * When non-null, this takes precedence in both getCountLabel and getTotalSize.
         */
        public BackupResult sourceInfo;
        public int count;
        /**
         * Filled on the loader thread. handleMessage passes it to the singleton's release and then
         * sets it to null, so the item keeps no reference to it afterwards.
         */
        public MediaRepository entries;
        /**
         * Every category starts selected, so a newly loaded item adds to selectedBytes right away.
         */
        public boolean selected = true;

        /**
         * With sourceInfo.count 250 the label is "250". Without sourceInfo, if the singleton holds
         * 30 entries of this type and count is 120, the label is "30/120".
         */
        public String getCountLabel() {
            if (this.sourceInfo != null) {
                return String.valueOf(this.sourceInfo.count);
            }
            return String.format("%d/%d", new Object[]{Integer.valueOf(MediaRepository.getInstance().countByType(this.type)), Integer.valueOf(this.count)});
        }

        /**
         * Without sourceInfo the size is read from the singleton by type, so it follows whatever
         * the repository holds for the type at call time.
         */
        public long getTotalSize() {
            if (this.sourceInfo != null) {
                return this.sourceInfo.getSize();
            }
            return MediaRepository.getInstance().sizeByType(this.type);
        }
    }

    /**
     * Reads the fragment's items list directly; every change to that list must be followed by a
     * notify call.
     */
    public class CategoryAdapter extends RecyclerView.Adapter<CategoryViewHolder> {
        public CategoryAdapter() {
        }

        @Override
        public void onBindViewHolder(@NonNull CategoryViewHolder holder, int position) {
            holder.bindItem(OldPhoneDataFragment.this.items.get(position));
        }

        @NonNull
        @Override
        public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated with attachToRoot false because RecyclerView attaches the row itself.
            return new CategoryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.exchange_data_item, parent, false));
        }

        @Override
        public int getItemCount() {
            return OldPhoneDataFragment.this.items.size();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.exchange_oldphone_prepare, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        this.loadingView = view.findViewById(R.id.loading_circle);
        this.confirmButton = view.findViewById(R.id.btn_sure);
        // The confirm button, like the list below, stays disabled until OP_DATA_ITEM_LOAD_ENDED
        // enables it.
        this.confirmButton.setEnabled(false);
        this.confirmButton.setOnClickListener(this);
        this.selectedCountText = view.findViewById(R.id.data_selected_num);
        this.remainTimeText = view.findViewById(R.id.estimate_remain_time);
        this.shieldView = view.findViewById(R.id.shield_yes);
        this.tipsView = view.findViewById(R.id.slide_tip);
        this.categoryList = view.findViewById(R.id.rv_data_category);
        // Change animations are turned off so rebinding rows on refresh does not cross-fade them.
        SimpleItemAnimator itemAnimator = (DefaultItemAnimator) this.categoryList.getItemAnimator();
        if (itemAnimator != null) {
            itemAnimator.setSupportsChangeAnimations(false);
        }
        this.adapter = new CategoryAdapter();
        this.layoutManager = new LinearLayoutManager(getContext());
        this.categoryList.setLayoutManager(this.layoutManager);
        this.categoryList.setAdapter(this.adapter);
        this.categoryList.setEnabled(false);
        // The handler uses the main looper, so messages sent from the loader thread run
        // handleMessage on the UI thread.
        this.handler = new Handler(Looper.getMainLooper(), this);
        startLoading();
    }

    /**
     * Sums the sizes of the selected items, then divides by the download speed estimate using
     * integer division. For example, 300,000,000 bytes at an estimate of 10,000,000 gives 30,
     * which is passed to formatDurationShort.
     */
    public final void updateSummary() {
        this.selectedBytes = 0;
        for (TransferItem item : this.items) {
            if (item.selected) {
                this.selectedBytes += item.getTotalSize();
            }
        }
        String size = FileSizeFormatter.formatSize(getContext(), this.selectedBytes);
        this.selectedCountText.setText(size);
        long remainTime = this.selectedBytes / TransferStats.getDownloadStats().getSpeedEstimate();
        this.remainTimeText.setText(getContext().getString(R.string.time_remain_pre) + TimeFormatUtils.formatDurationShort(remainTime));
    }

    @Override
    public void onClick(View v) {
        if (v == this.confirmButton) {
            FragmentActivity activity = getActivity();
            if (activity instanceof PhoneCloneActivity) {
                // This uses the value from the last updateSummary; it is zero when nothing is
                // selected or when every selected category is empty.
                if (this.selectedBytes == 0) {
                    showMessage(getString(R.string.exchange_selected_nothing));
                    return;
                }
                // Cleared first so that a repeated confirm starts from an empty pending set.
                ExchangeProgressFragment.clearPending();
                // Holds the selected types; get with default false leaves unselected types out.
                SparseBooleanArray typeSelected = new SparseBooleanArray();
                for (TransferItem item : this.items) {
                    if (item.selected) {
                        typeSelected.put(item.type, true);
                    }
                }
                // Walks every FileItem in the singleton and queues those whose type is selected.
                for (FileItem fileItem : MediaRepository.getInstance().getAllItems()) {
                    if (typeSelected.get(fileItem.getType(), false)) {
                        ExchangeProgressFragment.addPending(fileItem);
                    }
                }
                // Reset runs only after the loop has passed each matching item to addPending, then
                // the activity switches to the "OldSide" fragment.
                MediaRepository.getInstance().reset();
                ((PhoneCloneActivity) activity).showFragment("OldSide");
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Messages that arrive after the fragment has detached are dropped and still reported as
        // handled.
        if (getActivity() == null) {
            return true;
        }
        if (msg.what == OP_DATA_ITEM_LOADED) {
            TransferItem transferItem = (TransferItem) msg.obj;
            // Gives the loader's temporary repository to the singleton's release and drops the
            // reference. From then on, counts and sizes for the type are read from the singleton.
            if (transferItem.entries != null) {
                MediaRepository.getInstance().release(transferItem.entries);
                transferItem.entries = null;
            }
            if (transferItem.sourceInfo != null) {
                // Record-based categories are added to the singleton through addResult.
                MediaRepository.getInstance().addResult(transferItem.sourceInfo, true);
            }
            this.items.add(transferItem);
            // Notifies a single insertion at the new last index, then refreshes the totals, which
            // include the new, preselected item.
            this.adapter.notifyItemInserted(this.items.size() - 1);
            updateSummary();
        } else if (msg.what == OP_DATA_ITEM_REFRESH) {
            // Recomputes the totals and rebinds all rows so the labels re-read the singleton; arg1
            // is not read here.
            updateSummary();
            this.adapter.notifyDataSetChanged();
        } else if (msg.what == OP_DATA_ITEM_LOAD_ENDED) {
            // When loading finishes, the list and confirm button are enabled and the spinner is
            // stopped. An empty list shows the no-data dialog.
            this.categoryList.setEnabled(true);
            this.rotateAnimator.end();
            this.shieldView.setVisibility(View.VISIBLE);
            this.confirmButton.setEnabled(true);
            if (this.items.size() == 0) {
                showMessage(getString(R.string.exchange_no_data));
            }
            // Posted to a later turn of the main loop so the inserted rows are laid out before the
            // layout manager is queried.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // If the last row is off screen, the slide tip is shown and then hidden on the
                    // first scroll.
                    if (!OldPhoneDataFragment.this.isLastItemVisible()) {
                        OldPhoneDataFragment.this.tipsView.show();
                        OldPhoneDataFragment.this.categoryList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                            @Override
                            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                                super.onScrolled(recyclerView, dx, dy);
                                if (OldPhoneDataFragment.this.tipsView.isTipsShown()) {
                                    OldPhoneDataFragment.this.tipsView.hideTips();
                                }
                            }
                        });
                    }
                }
            });
        }
        return true;
    }

    /**
     * Returns true for an empty list or when no position is found (-1). For example, with 7 items,
     * a last visible position of 4 gives false and a position of 6 gives true.
     */
    public final boolean isLastItemVisible() {
        if (this.items.size() == 0) {
            return true;
        }
        int lastVisibleItemPosition = this.layoutManager.findLastVisibleItemPosition();
        if (lastVisibleItemPosition == -1) {
            return true;
        }
        if (lastVisibleItemPosition < this.items.size() - 1) {
            return false;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from the permission request starts loading, whatever resultCode is.
        if (requestCode == REQ_PERMISSION) {
            loadItems();
            return;
        }
        Message message = this.handler.obtainMessage(OP_DATA_ITEM_REFRESH);
        if (data != null) {
            // The category comes from the explorer's result, or -1 when no data Intent came back.
            message.arg1 = data.getIntExtra("category", -1);
        } else {
            message.arg1 = -1;
        }
        this.handler.sendMessage(message);
    }

    // Scans each data category in the background and posts one item per non-empty category.
    public final void loadItems() {
        // Runs on TaskExecutor's executor, off the main thread. After each category it checks
        // getActivity() and stops if the fragment has detached.
        TaskExecutor.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                XShareApp application = XShareApp.instance;
                // For images, the count comes from the image folders, while the entries come from
                // the photo date groups scanned next.
                FileGroupList folders2 = FileManager.loadImageFolders(application);
                int count = 0;
                Iterator<BackupCategory> it = folders2.getCategories().iterator();
                while (it.hasNext()) {
                    BackupCategory folder = it.next();
                    if (folder != null) {
                        if (folder.getItems() != null) {
                            count += folder.getItems().size();
                        }
                    }
                }
                FileGroupList dates = FileManager.loadPhotoDates(application);
                MediaRepository dateItems = new MediaRepository();
                Iterator<BackupCategory> it2 = dates.getCategories().iterator();
                while (it2.hasNext()) {
                    BackupCategory path = it2.next();
                    if (path != null) {
                        if (path.getItems() != null) {
                            dateItems.addItems(path.getItems(), true);
                        }
                    }
                }
                // A category is posted only when its count is positive.
                if (count > 0) {
                    TransferItem item = new TransferItem();
                    item.type = 3;
                    item.entries = dateItems;
                    item.count = count;
                    Message msg = OldPhoneDataFragment.this.handler.obtainMessage(OldPhoneDataFragment.OP_DATA_ITEM_LOADED);
                    msg.obj = item;
                    OldPhoneDataFragment.this.handler.sendMessage(msg);
                }
                if (OldPhoneDataFragment.this.getActivity() == null) {
                    return;
                }
                // For apps, the count covers every category, but entries are taken only from the
                // category whose path is "app".
                FileGroupList app = FileManager.loadInstalledApps(application, false);
                count = 0;
                MediaRepository appItems = new MediaRepository();
                Iterator<BackupCategory> it3 = app.getCategories().iterator();
                while (it3.hasNext()) {
                    BackupCategory path2 = it3.next();
                    if (path2 != null) {
                        if (path2.getItems() != null) {
                            count += path2.getItems().size();
                            if (TextUtils.equals("app", path2.path)) {
                                appItems.addItems(path2.getItems(), true);
                            }
                        }
                    }
                }
                if (count > 0) {
                    TransferItem item = new TransferItem();
                    item.type = 5;
                    item.entries = appItems;
                    item.count = count;
                    Message msg = OldPhoneDataFragment.this.handler.obtainMessage(OldPhoneDataFragment.OP_DATA_ITEM_LOADED);
                    msg.obj = item;
                    OldPhoneDataFragment.this.handler.sendMessage(msg);
                }
                if (OldPhoneDataFragment.this.getActivity() == null) {
                    return;
                }
                FileGroupList audios = FileManager.loadAllSongs(application);
                MediaRepository audioItems = new MediaRepository();
                count = 0;
                Iterator<BackupCategory> it4 = audios.getCategories().iterator();
                while (it4.hasNext()) {
                    BackupCategory path3 = it4.next();
                    if (path3 != null) {
                        if (path3.getItems() != null) {
                            count += path3.getItems().size();
                            audioItems.addItems(path3.getItems(), true);
                        }
                    }
                }
                if (count > 0) {
                    TransferItem item = new TransferItem();
                    item.type = 2;
                    item.entries = audioItems;
                    item.count = count;
                    Message readMessage = OldPhoneDataFragment.this.handler.obtainMessage(OldPhoneDataFragment.OP_DATA_ITEM_LOADED);
                    readMessage.obj = item;
                    OldPhoneDataFragment.this.handler.sendMessage(readMessage);
                }
                if (OldPhoneDataFragment.this.getActivity() == null) {
                    return;
                }
                // For videos, the count comes from the video folders, while the entries come from
                // the camera video groups.
                FileGroupList files = FileManager.loadVideoFolders(application);
                count = 0;
                Iterator<BackupCategory> it5 = files.getCategories().iterator();
                while (it5.hasNext()) {
                    BackupCategory path4 = it5.next();
                    if (path4 != null) {
                        if (path4.getItems() != null) {
                            count += path4.getItems().size();
                        }
                    }
                }
                FileGroupList rcvd = FileManager.loadCameraVideos(application);
                MediaRepository rcvdItems = new MediaRepository();
                Iterator<BackupCategory> it6 = rcvd.getCategories().iterator();
                while (it6.hasNext()) {
                    BackupCategory path5 = it6.next();
                    if (path5 != null) {
                        if (path5.getItems() != null) {
                            path5.getItems().size();
                            rcvdItems.addItems(path5.getItems(), true);
                        }
                    }
                }
                if (count > 0) {
                    TransferItem item = new TransferItem();
                    item.type = 1;
                    item.entries = rcvdItems;
                    item.count = count;
                    Message message = OldPhoneDataFragment.this.handler.obtainMessage(OldPhoneDataFragment.OP_DATA_ITEM_LOADED);
                    message.obj = item;
                    OldPhoneDataFragment.this.handler.sendMessage(message);
                }
                if (OldPhoneDataFragment.this.getActivity() == null) {
                    return;
                }
                // Contacts are posted only with a positive size and count and a non-empty display
                // name; messages and call log below use the same test.
                BackupResult cl = BackupHelper.backupContacts(XShareApp.instance);
                if (cl.getSize() > 0 && cl.count > 0 && !TextUtils.isEmpty(cl.getDisplayName())) {
                    TransferItem item = new TransferItem();
                    item.type = 8;
                    item.sourceInfo = cl;
                    Message message = OldPhoneDataFragment.this.handler.obtainMessage(OldPhoneDataFragment.OP_DATA_ITEM_LOADED);
                    message.obj = item;
                    OldPhoneDataFragment.this.handler.sendMessage(message);
                }
                if (OldPhoneDataFragment.this.getActivity() == null) {
                    return;
                }
                // Messages are scanned only when smsEnabled is set, matching the permission item
                // added in startLoading.
                if(BooleanValues.smsEnabled) {
                    BackupResult smsResult = BackupHelper.backupSms(XShareApp.instance);
                    if (smsResult.getSize() > 0 && smsResult.count > 0 && !TextUtils.isEmpty(smsResult.getDisplayName())) {
                        TransferItem smsItem = new TransferItem();
                        smsItem.type = 10;
                        smsItem.sourceInfo = smsResult;
                        Message smsMessage = handler.obtainMessage(OP_DATA_ITEM_LOADED);
                        smsMessage.obj = smsItem;
                        handler.sendMessage(smsMessage);
                    }
                }
                BackupResult callLogResult = BackupHelper.backupCallLog(XShareApp.instance);
                if (callLogResult.getSize() > 0 && callLogResult.count > 0 && !TextUtils.isEmpty(callLogResult.getDisplayName())) {
                    TransferItem callLogItem = new TransferItem();
                    callLogItem.type = 9;
                    callLogItem.sourceInfo = callLogResult;
                    Message message = handler.obtainMessage(OP_DATA_ITEM_LOADED);
                    message.obj = callLogItem;
                    handler.sendMessage(message);
                }
                // Sent from the same thread after every category message, so handleMessage
                // processes it last.
                OldPhoneDataFragment.this.handler.sendEmptyMessage(OldPhoneDataFragment.OP_DATA_ITEM_LOAD_ENDED);
            }
        });
    }

    /**
     * Shows a cancelable dialog whose OK button only dismisses it.
     */
    public final void showMessage(String message) {
        new DialogBuilder.Builder(getActivity()).setCancelable(true).setCanceledOnTouchOutside(true).setTitle(R.string.quit_dialog_title).setMessage(message).setPositiveButton(R.string.quit_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        }).create().show();
    }

    /**
     * Starts a spinner that turns 0 to 360 degrees every 1500 ms, repeating until
     * OP_DATA_ITEM_LOAD_ENDED ends it. Loading starts here only when requestFromFragment returns
     * true; otherwise it waits for onActivityResult with REQ_PERMISSION.
     */
    public final void startLoading() {
        this.rotateAnimator = ObjectAnimator.ofFloat(this.loadingView, "rotation", new float[]{0.0f, 360.0f});
        this.rotateAnimator.setDuration(1500);
        this.rotateAnimator.setRepeatMode(ValueAnimator.RESTART);
        this.rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        this.rotateAnimator.start();
        // The singleton is emptied before scanning so counts and sizes start from zero.
        MediaRepository.getInstance().reset();
        PermissionChecker checker = new PermissionChecker();
        checker.addItem(5, true, getString(R.string.exchange_contact_prompt));
        // The message permission is requested only when smsEnabled is set, matching the message
        // scan in loadItems.
        if(BooleanValues.smsEnabled)
            checker.addItem(4, true, getString(R.string.exchange_sms_prompt));
        checker.addItem(2, true, getString(R.string.exchange_calllog_prompt));
        if (checker.requestFromFragment(this, REQ_PERMISSION)) {
            loadItems();
        }
    }
}
