/*
 * Shows storage entries as grouped rows, navigates through the shared FileViewModel and keeps a
 * breadcrumb bar in step with the model's path. Row and play-button taps reach openFile, which
 * walks into folders through handleRootPick, previews images or opens local files; breadcrumb taps
 * jump back through jumpTo. Each navigation is followed by refreshAddressBar, which reuses or adds
 * segment views and posts one delayed scroll that handleMessage carries out. Tree and document
 * picks leave the app, and onActivityResult persists the granted uris in FileManager before
 * opening the matching model entry.
 */
package app.exchange;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.storage.StorageManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.SharedElementCallback;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnevo.xshare.R;

import app.backup.BackupCategory;
import app.backup.FileGroupList;
import app.backup.FileItem;
import app.backup.FileManager;
import app.backup.MediaRepository;
import app.expandable.BaseFileAdapter;
import app.adapter.GroupedAdapter;
import app.holder.ItemViewHolder;
import com.bumptech.glide.Glide;
import app.image.save.ToastHelper;
import androidx.core.view.ViewCompat;
import app.util.FileActions;
import app.util.FileSizeFormatter;
import viewmodel.FileViewModel;
import viewmodel.PathItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * File-browser page: groups of FileItem in a RecyclerView plus a breadcrumb bar built from the
 * FileViewModel path. The Handler callback only scrolls that bar. eventBus is cast to
 * FileViewModel everywhere, so the object assigned in onViewCreated must be one.
 */
public class FileBrowserFragment extends ResourceFragment implements Handler.Callback, View.OnClickListener {
    /**
     * Breadcrumb segments after tt_root; children are added when needed and never removed, only
     * hidden.
     */
    public LinearLayout addressBar;
    public HorizontalScrollView addressScroll;
    /**
     * Created in onViewCreated with this fragment as callback; its only message, what 0, means
     * scroll the bar to its last visible segment.
     */
    public Handler scrollHandler;
    public boolean animEnabled;

    public FileBrowserFragment() {
        layoutId = R.layout.fragment_file;
    }


    /**
     * Positions index data's groups directly, and each group must be a BackupCategory or the cast
     * throws.
     */
    private void onChildItemClick(GroupedAdapter vh,
                                  ItemViewHolder ivh,
                                  int groupPosition, int childPosition) {
        // The click lambda passes adapter group and child positions straight through, so they must
        // follow data's group order.
        BackupCategory group = (BackupCategory) data.getGroups().get(groupPosition);
        FileItem file = group.getItems().get(childPosition);
        openFile(file, ivh);
    }

    /**
     * Builds one breadcrumb segment: one line, ellipsized at the end, width held between
     * file_address_min_w and file_address_max_w.
     */
    public static View createAddressView(ViewGroup parent) {
        TextView tv = new TextView(parent.getContext());
        // The height fills the bar, so CENTER_VERTICAL centers the text within it.
        tv.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // getDimension already returns pixels, so the size is set in PX; setting it as SP would
        // scale it a second time.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                parent.getResources().getDimension(R.dimen.file_address_text_size));
        tv.setTextColor(parent.getResources().getColor(R.color.file_address_color));
        tv.setLines(1);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        // The bounds give every segment at least the minimum width and make longer names end in an
        // ellipsis at the maximum.
        tv.setMaxWidth(parent.getResources().getDimensionPixelOffset(R.dimen.file_address_max_w));
        tv.setMinWidth(parent.getResources().getDimensionPixelOffset(R.dimen.file_address_min_w));
        return tv;
    }

    /**
     * Path item 0 is the root shown by tt_root, so path item i is drawn in child i - 1. Children
     * are reused and never removed: all are hidden first, and more are only added when too few
     * exist. Example: 4 path items with 1 existing child adds 2, and children 0..2 show items
     * 1..3.
     */
    public final void refreshAddressBar() {
        // Read fresh on every call, so the bar mirrors the model's current path rather than a
        // cached copy.
        List<PathItem> pathItems = ((FileViewModel) eventBus).getPathItems();
        // The count is taken before any children are added, which the loop at 103 relies on.
        int count = addressBar.getChildCount();
        for (int i = 0; i < count; i++) {
            addressBar.getChildAt(i).setVisibility(View.GONE);
        }

        // With an empty path or the root alone, every segment stays hidden.
        if (pathItems.size() < 2) {
            return;
        }

        if (count < pathItems.size() - 1) {
            // Adds exactly the shortfall, pathItems.size() - 1 - count; with 5 path items and 2
            // children, 2 are added.
            for (int i = 0; i < pathItems.size() - 1 - count; i++) {
                View child = createAddressView(addressBar);
                // All segments share this fragment as listener; onClick tells them apart by tag.
                child.setOnClickListener(this);
                // New children start GONE, so only the loop below decides what is visible.
                child.setVisibility(View.GONE);
                addressBar.addView(child);
            }
        }
        // Starts at 1 because path item 0 is the root label; child i - 1 exists since enough
        // children were added above.
        for (int i = 1; i < pathItems.size(); i++) {
            PathItem item = pathItems.get(i);
            TextView tv = (TextView) addressBar.getChildAt(i - 1);
            tv.setVisibility(View.VISIBLE);
            // The " > " prefix draws the separator before each segment, after the root label.
            tv.setText(" > " + item.getName());
            // The tag is the path index, not the child index, so onClick can pass it straight to
            // jumpTo.
            tv.setTag(i);
        }
        // handleMessage reads child.getRight(), so the scroll waits 100 ms for the new text to be
        // laid out. The hasMessages check keeps rapid refreshes from queuing several scrolls.
        if (!scrollHandler.hasMessages(0)) {
            scrollHandler.sendEmptyMessageDelayed(0, 100);
        }

    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The handler must exist before refreshAddressBar runs at the end of this method.
        scrollHandler = new Handler(this);
        // Both views are needed before the closing refreshAddressBar call and the delayed scroll
        // it posts.
        addressBar = view.findViewById(R.id.ll_address);
        addressScroll = view.findViewById(R.id.sv_address);
        // MediaRepository tells the type-6 matcher when file or folder items are selected, so this
        // page shares the app-wide selection.
        presenter = MediaRepository.getInstance().getPresenter(6);
        presenter.attach(this);
        adapter = new FileListAdapter(this, data);
        // Row clicks go through onChildItemClick to openFile, the same path the play button takes.
        adapter.setOnChildClickListener((vh, ivh, groupPosition, childPosition) -> onChildItemClick(vh, ivh, groupPosition, childPosition));
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Scoped to the activity, so the model and its path outlive this fragment's view and are
        // shared with other fragments of that activity.
        androidx.lifecycle.ViewModelProvider provider = new androidx.lifecycle.ViewModelProvider(requireActivity());
        eventBus = provider.get(FileViewModel.class);
        // Bound to the view lifecycle, so the observer stops with the view and is not left
        // registered after the view is recreated.
        eventBus.getLiveData().observe(getViewLifecycleOwner(), observer);
        ((FileViewModel) eventBus).setRoot(PathItem.create(R.string.storage_list, "vol:"));
        // tt_root shows the storage_list title the root path item was given and stands for path
        // item 0.
        TextView root = view.findViewById(R.id.tt_root);
        root.setText(R.string.storage_list);
        root.setOnClickListener(this);
        refreshAddressBar();
    }

    /**
     * Returns false at the root so back handling falls through to the host; otherwise it goes up
     * one level.
     */
    public final boolean goBack() {
        FileViewModel model = (FileViewModel) this.eventBus;
        // isRoot is checked first, so back() is never called on the root.
        if (model.isRoot()) {
            return false;
        } else {
            // The bar is refreshed right after, as after every navigation in this class.
            model.back();
            this.refreshAddressBar();
            return true;
        }
    }

    /**
     * The "tree:" and "doc:" schemes open a system picker, and the result arrives in
     * onActivityResult as 42 or 43. When no intent is available the tap does nothing. Any other
     * scheme navigates inside the model.
     */
    public final void handleRootPick(PathItem p) {
        FileViewModel vm = (FileViewModel) this.eventBus;
        Intent it;
        if ("tree:".equals(p.scheme)) {
            it = this.createTreeIntent();
            if (it != null) {
                this.startActivityForResult(it, 42);
            }
        } else if ("doc:".equals(p.scheme)) {
            it = this.createDocTreeIntent();
            if (it != null) {
                this.startActivityForResult(it, 43);
            }
        } else {
            // Other schemes navigate in place; nothing is started and no request code is used.
            vm.open(p);
            this.refreshAddressBar();
        }
    }

    /**
     * Returns null on API 29 and below, or when no activity resolves the intent. It starts from
     * the primary volume's tree intent, then switches the action to ACTION_OPEN_DOCUMENT so files
     * (several allowed) are picked rather than a tree.
     */
    public final Intent createDocTreeIntent() {
        // createOpenDocumentTreeIntent exists from API 29, but the check also excludes 29, so only
        // API 30 and later get a picker.
        if (Build.VERSION.SDK_INT <= 29) {
            return null;
        } else {
            StorageManager sm = (StorageManager) this.getContext().getSystemService(Context.STORAGE_SERVICE);
            PackageManager pm = this.getContext().getPackageManager();
            Intent intent = sm.getPrimaryStorageVolume().createOpenDocumentTreeIntent();
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            // Resolving first avoids an ActivityNotFoundException from startActivityForResult.
            List<ResolveInfo> resolves = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            return resolves.size() > 0 ? intent : null;
        }
    }

    /**
     * Same rules as createDocTreeIntent, but the volume's tree intent is left unchanged.
     */
    public final Intent createTreeIntent() {
        if (Build.VERSION.SDK_INT <= 29) {
            return null;
        } else {
            StorageManager sm = (StorageManager) this.getContext().getSystemService(Context.STORAGE_SERVICE);
            PackageManager pm = this.getContext().getPackageManager();
            Intent intent = sm.getPrimaryStorageVolume().createOpenDocumentTreeIntent();
            // MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, which are
            // the ones an implicit start can reach.
            List<ResolveInfo> resolves = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            return resolves.size() > 0 ? intent : null;
        }
    }

    /**
     * tt_root jumps to path index 0, and breadcrumb segments carry their path index as a tag. The
     * bar is redrawn only when jumpTo reports a change.
     */
    @Override
    public void onClick(View view) {
        boolean refresh = false;
        int nId = view.getId();
        if (nId == R.id.tt_root) {
            refresh = ((FileViewModel) eventBus).jumpTo(0);
        } else if (view.getTag() != null) {
            // The tag is the Integer path index set by refreshAddressBar; a view with no tag that
            // is not tt_root does nothing.
            refresh = ((FileViewModel) eventBus).jumpTo((Integer) view.getTag());
        }
        if (refresh) {
            refreshAddressBar();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending scroll so handleMessage never touches views after destroy.
        scrollHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean handleBackPress() {
        if (goBack()) {
            return true;
        }
        return false;
    }

    // Scrolls the address bar so the last visible path segment is shown.
    @Override
    public boolean handleMessage(@NonNull Message msg) {
        // Walks from the end because segments beyond the current depth remain as hidden children,
        // so the last child need not be the deepest one shown.
        for (int i = addressBar.getChildCount() - 1; i >= 0; i--) {
            View child = addressBar.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
                // Scrolls to the right edge of the last visible segment; smoothScrollTo clamps
                // values past the scroll range.
                addressScroll.smoothScrollTo(child.getRight(), 0);
                break;
            }
        }
        // Returns true to mark the message handled; its what is not checked.
        return true;
    }

    /**
     * Folders navigate through handleRootPick. Type-3 items open the preview over every type-3
     * item in all groups, in group order. Other files open only when the path starts with
     * File.separator; anything else shows a toast.
     */
    public final void openFile(FileItem item, ItemViewHolder holder) {
        FileItem file = item;
        if (file.isFolder()) {
            handleRootPick(file.getPathItem());
        } else {
            FileItem fi = (FileItem) file;
            // Type 3 is an image in FileItem's numbering; the list keeps group order and holds an
            // item twice if two groups contain it.
            if (fi.getType() == 3) {
                ArrayList<FileItem> images = new ArrayList<>();
                Iterator iterator = data.getGroups().iterator();
                while (iterator.hasNext()) {
                    BackupCategory finfo = (BackupCategory) iterator.next();
                    for (FileItem mf : finfo.getItems()) {
                        if (mf.getType() == 3) {
                            images.add(mf);
                        }
                    }
                }
                // The row's item_img is the shared-element source, and the animation flag is
                // inverted from animEnabled.
                showImagePreview(images, file, holder.getView(R.id.item_img), !this.animEnabled);
            } else if (fi.getPath().startsWith(File.separator)) {
                FileActions.openFile(getContext(), fi);
            } else {
                // Any other path gets only the open_not_support toast, and nothing is opened.
                ToastHelper.getInstance().show(getContext(), this.getString(R.string.open_not_support));
            }
        }
    }

    /**
     * selectedIndex is an index into all groups' items flattened in order and must be within that
     * list, or files.get throws. Example: groups of 3 and 2 items with selectedIndex 4 give group
     * 1, child 1. If the item is in several groups, the last one wins. Nothing happens when the
     * row has no view holder.
     */
    @Override
    public void handleIntent(Intent data1) {
        List<FileItem> files = new ArrayList();
        // Flattening follows group order, then child order, which is the order selectedIndex
        // counts in.
        for (BackupCategory source : data.getGroups()) files.addAll(source.getItems());

        FileItem file = files.get(selectedIndex);
        int groupIndex = 0;
        int childIndex = 0;
        for (int i = 0; i < data.getGroupCount(); i++) {
            BackupCategory group = data.getGroup(i);
            // contains and indexOf use FileItem.equals, so any entry with the same type and path
            // matches, and indexOf gives its first place in the group.
            if (group.getItems().contains(file)) {
                childIndex = group.getItems().indexOf(file);
                groupIndex = i;
            }
        }
        // The adapter turns the group and child indexes into a list position.
        int position = adapter.getPositionForChild(groupIndex, childIndex);
        // findViewHolderForAdapterPosition gives null when that row is not laid out, for example
        // when it is scrolled off screen.
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
        if (holder == null) return;

        View image = holder.itemView.findViewById(R.id.item_img);
        // The callback is installed only when the row has an item_img and the fragment is attached
        // to an activity.
        if (image != null && getActivity() != null)
            ActivityCompat.setExitSharedElementCallback(this.getActivity(), new SharedElementCallback() {
                @Override
                public void onMapSharedElements(List<String> names, Map<String, View> elements) {
                    // Replaces the default mapping with this image alone, under the transition
                    // name bindItem set from the file path.
                    names.clear();
                    elements.clear();
                    names.add(ViewCompat.getTransitionName(image));
                    String transitionName = ViewCompat.getTransitionName(image);
                    // Throws if the image has no transition name.
                    Objects.requireNonNull(transitionName);
                    elements.put(transitionName, image);
                    // Swaps in an empty callback after one use, so later transitions are not
                    // remapped to this view.
                    if (getActivity() != null)
                        getActivity().setExitSharedElementCallback(new SharedElementCallback() {});
                }
            });
    }

    // 42: a document tree was picked, 43: single or multiple documents were picked.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FileViewModel vm = (FileViewModel) this.eventBus;
        // Nothing changes, including the address bar, unless the result is OK.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 42) {
                Uri tree = data.getData();
                // The tree grant is persisted and remembered before the model opens the "tree:"
                // item that relies on it.
                this.getContext().getContentResolver().takePersistableUriPermission(tree, 3);
                FileManager.rememberTreeUri(tree);
                vm.open(PathItem.create(R.string.pri_folder, "tree:"));
            } else if (requestCode == 43) {
                Uri uri = data.getData();
                ClipData clip = data.getClipData();
                // A single URI takes precedence over ClipData. Either way the recent-document list
                // is replaced, not appended, and clip items without a URI are skipped.
                if (uri != null) {
                    // Flags 3 are FLAG_GRANT_READ_URI_PERMISSION plus
                    // FLAG_GRANT_WRITE_URI_PERMISSION (1 | 2), the same grant taken for the tree.
                    this.getContext().getContentResolver().takePersistableUriPermission(uri, 3);
                    // The old list is cleared only after the grant succeeds, so a grant that
                    // throws leaves the previous recent documents in place.
                    FileManager.clearRecentDocs();
                    FileManager.addRecentDoc(uri.toString());
                } else if (clip != null) {
                    FileManager.clearRecentDocs();

                    // Each clip uri gets its own persisted grant; a clip of three items, one
                    // without a uri, leaves two recent documents.
                    for (int i = 0; i < clip.getItemCount(); ++i) {
                        ClipData.Item item = clip.getItemAt(i);
                        uri = item.getUri();
                        if (uri != null) {
                            this.getContext().getContentResolver().takePersistableUriPermission(uri, 3);
                            FileManager.addRecentDoc(uri.toString());
                        }
                    }
                }

                // The "doc:" entry opens even when neither a uri nor a clip came back, and in that
                // case the recent list is left as it was.
                vm.open(PathItem.create(R.string.pri_file, "doc:"));
            }

            // Runs for both request codes, and for any other code with RESULT_OK as well, though
            // then the model did not change.
            this.refreshAddressBar();
        }

    }

    /**
     * Adapter for this page's list, using item_file rows and no footer group.
     */
    public class FileListAdapter extends BaseFileAdapter {
        public FileListAdapter(ResourceFragment fragment, FileGroupList data) {
            super(fragment, data);
            this.emptyTextResId = R.string.no_file;
        }

        private void openItemFromButton(FileItem file, ItemViewHolder h, View child) {
            FileBrowserFragment.this.openFile(file, h);
        }

        @Override
        public void onBindChildViewHolder(ItemViewHolder holder, int groupPos, int childPos) {
            BackupCategory group = groupData.getGroup(groupPos);
            FileItem file = (FileItem) group.getItems().get(childPos);
            holder.setText(R.id.item_text, file.getName());
            // Runs before the bindings below, so where both set the same view, the values set here
            // are the ones kept.
            bindChild(holder, groupPos, childPos);
            // The play_click button opens the file the same way a row click does.
            holder.getView(R.id.play_click).setOnClickListener(child -> this.openItemFromButton(file, holder, child));

            // handleIntent later reads this name back to find the shared element.
            ViewCompat.setTransitionName(holder.getView(R.id.item_img), file.getPath());
            // Every branch below sets this text, so a recycled row never keeps the free/total,
            // count or size of an earlier item.
            TextView size = (TextView) holder.getView(R.id.size);
            // A precomputed subtitle (volume free/total) wins. Otherwise folders show getSize() as a count and files
            // show it as a formatted size.
            String display = file.subtitle;
            if (display != null) {
                size.setText(display);
            } else if (file.isFolder()) {
                size.setText(context.getString(R.string.file_count, file.getSize()));
            } else {
                size.setText(FileSizeFormatter.format(context, file.getSize()));
            }

            ImageView image = (ImageView) holder.getView(R.id.item_img);
            // The scale type is set in both branches because holders are recycled. Icon resources
            // are centered without scaling, and thumbnails are cropped.
            if (file.getIconRes() != 0) {
                image.setImageResource(file.getIconRes());
                image.setScaleType(ImageView.ScaleType.CENTER);
            } else {
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The thumbnail string is handed to Glide as the model unchanged: a path, a uri or
                // one of the app-icon prefixes FileItem names.
                Glide.with(context).load(file.getThumbnail())
                        .into((ImageView) holder.getView(R.id.item_img));
            }
        }

        @Override
        public int getChildLayoutId(int i) {
            return R.layout.item_file;
        }

        @Override
        public boolean isFooterGroup(int position) {
            return false;
        }
    }
}
