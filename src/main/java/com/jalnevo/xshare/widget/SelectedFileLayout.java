/*
 * Shows the files currently selected in MediaRepository as a list in a bottom panel that slides in
 * and out, and lets the user drag the panel down to dismiss it. show loads the selection into
 * ItemAdapter and animates the shadow and body in, while hide animates them out and then makes the
 * layout invisible. While the list is scrolled to its top, downward nested scrolls move the body
 * instead of the list, and dispatchTouchEvent decides on release whether to request a close or
 * snap back. A drag only requests a close through CloseListener; the layout does not hide itself.
 */
package com.jalnevo.xshare.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnevo.xshare.R;

import app.backup.FileItem;
import app.backup.MediaRepository;
import app.util.AnimationHelper;
import app.util.AnimatorEndListener;
import app.util.FileActions;
import app.util.FileSizeFormatter;
import app.util.TimeFormatUtils;

import java.util.ArrayList;
import java.util.Iterator;

import androidx.core.view.NestedScrollingParentHelper;
import androidx.core.view.NestedScrollingParent;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import android.graphics.drawable.Drawable;

import app.holder.ItemViewHolder;

public class SelectedFileLayout extends RelativeLayout implements NestedScrollingParent, View.OnClickListener {
    /**
     * True while nested pre-scrolls are moving the body. It lets scrolls in the other direction
     * move the body back before the list scrolls, and it is cleared on touch release.
     */
    public boolean bodyPulled;
    public View cartBodyView;
    public View cartShadowView;
    /**
     * May be null, in which case notifyClose does nothing.
     */
    public CloseListener closeListener;
    public ItemAdapter adapter;
    /**
     * Records the accepted nested-scroll axes for getNestedScrollAxes.
     */
    public final NestedScrollingParentHelper nestedScrollHelper = new NestedScrollingParentHelper(this);
    
    public interface CloseListener  {
         void onClose();
    }
    
    /**
     * Binds the given list of FileItem rows. removeItem edits that same list in place and also
     * clears the item's selected flag in MediaRepository, so the list and the repository selection
     * change together.
     */
    public class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder> {
        public ArrayList<FileItem> items;

        public ItemAdapter(Context context, ArrayList<FileItem> items) {
            this.items = items;
        }

        public void setItems(ArrayList<FileItem> items) {
            this.items = items;
            // A null list is accepted and shows as empty, since getItemCount returns 0 for it.
            notifyDataSetChanged();
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater mInflater = LayoutInflater.from(getContext());
            View view = mInflater.inflate(R.layout.item_selected, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            final FileItem item = this.items.get(position);
            holder.setText(R.id.item_text, item.getName());
            // position is captured at bind time and can go stale after an earlier removal, because
            // notifyItemRemoved does not rebind the rows below. For that reason removeItem looks
            // up the item's current index first.
            holder.getView(R.id.btn_remove).setOnClickListener(view -> {
                removeItem(item, position, view);
            });
            ImageView imgView = (ImageView) holder.getView(R.id.item_img);
            int type = item.getType();
            // Type 1 items show their duration and a play marker
            if (type == 1) {
                holder.getView(R.id.length).setVisibility(VISIBLE);
                ((TextView) holder.getView(R.id.length)).setText(TimeFormatUtils.formatElapsedClock(item.duration));
                holder.getView(R.id.play).setVisibility(VISIBLE);
            } else {
                holder.getView(R.id.play).setVisibility(GONE);
                holder.getView(R.id.length).setVisibility(GONE);
            }

            holder.itemView.setOnClickListener(view -> {
                openItem(type, item, view);
            });

            TextView txtSize = (TextView) holder.getView(R.id.size);
            txtSize.setText(FileSizeFormatter.format(SelectedFileLayout.this.getContext(), item.getSize()));

            // A non-zero icon other than ic_share_file is shown centered as a resource. Otherwise
            // Glide loads the file itself from its path, center-cropped, with ic_share_file as the
            // placeholder only when that is the item's icon.
            if (item.getIconRes() != 0 && item.getIconRes() != R.drawable.ic_share_file) {
                imgView.setImageResource(item.getIconRes());
                imgView.setScaleType(ImageView.ScaleType.CENTER);
            } else {
                imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                RequestBuilder<Drawable> v = Glide.with(getContext())
                        .load(item.getPath());

                (item.getIconRes() == R.drawable.ic_share_file ? v.placeholder(R.drawable.ic_share_file) : v)
                        .into(imgView);

            }
        }

        private void removeItem(FileItem item, int position, View view) {
            if (this.items != null && this.items.size() > 0) {
                // For example, with [A, B, C] and A removed first, B's row still holds position 1,
                // but indexOf returns 0, so the right row is animated out. The bound position is
                // used only if the item is no longer in the list.
                int index = this.items.indexOf(item);
                this.items.remove(item);
                MediaRepository.getInstance().setSelected(item, false);
                notifyItemRemoved(index >= 0 ? index : position);
            }
        }

        /**
         * Type 7 items are neither viewed nor opened on tap.
         */
        private void openItem(int item_type, FileItem item, View view) {
            // Type 3 items open in a viewer over all selected items of that type
            if (item_type == 3) {
                ArrayList<FileItem> images = new ArrayList<>();
                // Collects every type 3 item in list order, so the viewer can page through them
                // starting at the tapped item.
                Iterator it = this.items.iterator();

                while (it.hasNext()) {
                    FileItem item2 = (FileItem) it.next();
                    if (item2.getType() == 3) {
                        images.add(item2);
                    }
                }
                openList(SelectedFileLayout.this, images, item);
            } else if (item_type != 7) {
                FileActions.openFile(SelectedFileLayout.this.getContext(), item);
            }
        }

        @Override
        public int getItemCount() {
            return this.items != null ? this.items.size() : 0;
        }
    }

    // The shadow fades out as the body is dragged down
    private void setBodyTranslationY(float f) {
        this.cartBodyView.setTranslationY(f);
        // For example, height 600 and translation 150 give alpha 1 - 0.25 = 0.75. At a full-height
        // drag the shadow becomes fully transparent.
        this.cartShadowView.setAlpha(1.0f - (this.cartBodyView.getTranslationY() / ((float) this.cartBodyView.getHeight())));
    }

    /**
     * Animates the body back to rest over 200 ms, while the shadow returns to full opacity at once
     * instead of with the animation.
     */
    public final void resetBodyPosition() {
        ObjectAnimator ofFloat = ObjectAnimator.ofFloat(this.cartBodyView, "TranslationY", 0.0f);
        ofFloat.setDuration(200);
        ofFloat.start();
        this.cartShadowView.setAlpha(1.0f);
    }

    public SelectedFileLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SelectedFileLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public SelectedFileLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Does nothing unless visible. The shadow fade and the body slide run together for 150 ms, and
     * the layout becomes INVISIBLE only when both have ended.
     */
    public void hide() {
        if (getVisibility() == View.VISIBLE) {
            AnimatorSet set = new AnimatorSet();

            set.playTogether(
                    AnimationHelper.fadeOut(cartShadowView,
                            150, new LinearInterpolator(), null,
                            null),
                    AnimationHelper.slideVertically(cartBodyView,
                            150, new LinearInterpolator(), null,
                            null, false)
            );

            set.addListener(new AnimatorEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    SelectedFileLayout.this.setVisibility(INVISIBLE);
                }
            });

            set.start();
        }
    }

    public final void notifyClose() {
        if (this.closeListener != null) {
            this.closeListener.onClose();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // On release, close when dragged past a third of the height, otherwise snap back
        if (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP) {
            this.bodyPulled = false;
            // The third is integer division of the height, so a 1000 px body closes after more
            // than 333 px of drag, and any smaller non-zero offset animates back to 0. The event
            // is still passed on to the children afterward.
            if (((float) (this.cartBodyView.getHeight() / 3)) < this.cartBodyView.getTranslationY()) {
                notifyClose();
            } else if (this.cartBodyView.getTranslationY() != 0.0f) {
                resetBodyPosition();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Reloads the selection without any animation or visibility change.
     */
    public void refreshCart() {
        this.adapter.setItems(MediaRepository.getInstance().getSelectedItems());
    }

    public void show() {
        // The selection is reloaded on every show, so the rows reflect repository changes made
        // since the panel was last open.
        this.adapter.setItems(MediaRepository.getInstance().getSelectedItems());
        setVisibility(VISIBLE);
        AnimatorSet set = new AnimatorSet();

        // The 150 ms shadow fade and the 700 ms body slide start together, with the slide
        // following a bezier easing curve. getContext() must be an Activity here, or the cast
        // throws.
        set.playTogether(
                AnimationHelper.fadeIn(cartShadowView, 150,
                        new LinearInterpolator(), null, null),
                createSlideAnimator((Activity) getContext(), cartBodyView,
                        700, AnimationHelper.createBezierInterpolator(0.3f, 0.977f, 0.32f, 1.0f), null, null)
        );

        set.start();
    }

    /**
     * Builds, but does not start, an animator that moves the view from below up to translation 0.
     * It starts from the view's measured height, or from the activity's content height when the
     * view has not been measured yet (height 0). The view is made visible immediately, before the
     * caller starts the animator.
     */
    public final Animator createSlideAnimator(Activity activity, View view, long duration, Interpolator interpolator, Animator.AnimatorListener listener, ValueAnimator.AnimatorUpdateListener listener2) {
        float height = (float) view.getMeasuredHeight();
        float contentHeight = AnimationHelper.getContentHeight(activity);
        ObjectAnimator ofFloat = ObjectAnimator.ofFloat(view, "TranslationY", height <= 0.0f ? contentHeight : height, 0.0f);
        ofFloat.setDuration(duration);
        ofFloat.setInterpolator(interpolator);
        if (listener != null) {
            ofFloat.addListener(listener);
        }
        if (listener2 != null) {
            ofFloat.addUpdateListener(listener2);
        }
        view.setVisibility(View.VISIBLE);
        return ofFloat;
    }

    public int getNestedScrollAxes() {
        return this.nestedScrollHelper.getNestedScrollAxes();
    }

    public final void openViewer(ArrayList<FileItem> items, FileItem item) {
        // A null item opens the viewer at the first image.
        int index = item != null ? items.indexOf(item) : 0;
        FileActions.previewImages(getContext(), items, index, null, false, null);
    }

    public void onClick(View view) {
        // Both hide buttons only request a close through the listener.
        if (view.getId() == R.id.hide || view.getId() == R.id.hideicon) {
            notifyClose();
        } else if (view.getId() == R.id.remove_all) {
            // Deselects every item in the repository, then empties the list by giving the adapter
            // null.
            MediaRepository.getInstance().setAllSelected(MediaRepository.getInstance().getSelectedItems(), false);
            this.adapter.setItems(null);
            this.adapter.notifyDataSetChanged();
        }
    }

    public void onFinishInflate() {
        super.onFinishInflate();
        // Child views are looked up once here, and show, hide and the drag code assume they exist.
        this.cartBodyView = findViewById(R.id.shoppingcart_body);
        this.cartShadowView = findViewById(R.id.shoppingcart_shadow);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        findViewById(R.id.hide).setOnClickListener(this);
        findViewById(R.id.hideicon).setOnClickListener(this);
        findViewById(R.id.remove_all).setOnClickListener(this);
        // The adapter starts empty and gets rows only from show or refreshCart.
        this.adapter = new ItemAdapter(getContext(), null);
        recyclerView.setAdapter(this.adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    /**
     * Runs before the list scrolls. A dy below 0 is a scroll toward the top, and setting
     * consumed[1] to dy stops the list from also scrolling by that amount.
     */
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        // Pulling down while the list is at its top drags the body instead
        if (dy < 0 && !target.canScrollVertically(-1)) {
            // For example, translation 40 and dy -15 give 55, and all 15 px are consumed.
            setBodyTranslationY(-((float) dy) + this.cartBodyView.getTranslationY());
            this.bodyPulled = true;
            consumed[1] = dy;
        } else if (dy <= 0 || !this.bodyPulled) {
            // Reached for a zero dy, for a scroll toward the top while the list can still scroll,
            // or for any scroll while the body is not pulled. The flag clears and the list scrolls
            // normally.
            this.bodyPulled = false;
        } else if (((float) (-dy)) + this.cartBodyView.getTranslationY() > 0.0f) {
            // While the body is pulled, a scroll the other way moves it back up and is fully
            // consumed as long as it stays above its rest position: translation 50 with dy 20
            // gives 30. A step that would reach 0 or beyond falls to the last branch, which only
            // clears the flag and leaves the scroll to the list.
            if (((float) (-dy)) + this.cartBodyView.getTranslationY() > 0.0f) {
                setBodyTranslationY(((float) (-dy)) + this.cartBodyView.getTranslationY());
                consumed[1] = dy;
            } else if (this.cartBodyView.getTranslationY() > 0.0f) {
                consumed[1] = (int) this.cartBodyView.getTranslationY();
                setBodyTranslationY(0.0f);
            } else {
                this.bodyPulled = false;
            }
        } else {
            this.bodyPulled = false;
        }
    }

    /**
     * All nested-scroll handling happens in onNestedPreScroll, so leftover scroll is ignored.
     */
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
    }

    public void onNestedScrollAccepted(View child, View target, int nestedScrollAxes) {
        this.nestedScrollHelper.onNestedScrollAccepted(child, target, nestedScrollAxes);
    }

    public void onStopNestedScroll(View target) {
        this.nestedScrollHelper.onStopNestedScroll(target);
    }

    public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
        // 2 is the vertical scroll axis flag, so any scroll that includes the vertical axis is
        // accepted.
        return (nestedScrollAxes & 2) != 0;
    }

    public void setCloseListener(CloseListener closeListener) {
        this.closeListener = closeListener;
    }

    public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
        // Returning false leaves flings to the scrolling child.
        return false;
    }
    
    public static void openList(SelectedFileLayout selectedFileLayout, ArrayList<FileItem> arrayList, FileItem item) {
        selectedFileLayout.openViewer(arrayList, item);
    }
}
