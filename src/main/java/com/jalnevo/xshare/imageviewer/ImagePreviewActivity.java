package com.jalnevo.xshare.imageviewer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.jalnevo.xshare.R;
import com.jalnevo.xshare.subscaleview.FingerDragHelper;
import com.jalnevo.xshare.widget.BounceViewPager;

import java.util.ArrayList;

/**
 * Swipeable full-screen preview of pictures; a vertical drag on a picture fades the background
 * and, past FingerDragHelper's dismiss distance, closes the screen.
 */
public class ImagePreviewActivity extends AppCompatActivity {

    public static final String EXTRA_PATHS = "paths";
    public static final String EXTRA_INDEX = "index";

    /**
     * Told of page changes of the screen started last (the list keeps its position in step).
     */
    public static ViewPager.OnPageChangeListener pageListener;

    public View root;
    public BounceViewPager viewPager;
    public ArrayList<String> paths;

    public static void start(Context context, ArrayList<String> paths, int index, ViewPager.OnPageChangeListener listener) {
        pageListener = listener;
        Intent intent = new Intent(context, ImagePreviewActivity.class);
        intent.putStringArrayListExtra(EXTRA_PATHS, paths);
        intent.putExtra(EXTRA_INDEX, index);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);
        root = findViewById(R.id.preview_root);
        viewPager = findViewById(R.id.preview_pager);
        paths = getIntent().getStringArrayListExtra(EXTRA_PATHS);
        if (paths == null) {
            paths = new ArrayList<>();
        }
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return paths.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                FingerDragHelper page = (FingerDragHelper) LayoutInflater.from(ImagePreviewActivity.this)
                        .inflate(R.layout.item_image_preview, container, false);
                page.subsamplingImage.setVisibility(View.GONE);
                Glide.with(ImagePreviewActivity.this).load(paths.get(position)).into(page.photoView);
                page.setOnAlphaChangeListener(new FingerDragHelper.AlphaChangeListener() {
                    @Override
                    public void onAlphaChanged(android.view.MotionEvent event, float dragOffset) {
                        setBackgroundAlpha(1 - Math.min(1f, Math.abs(dragOffset) / root.getHeight()));
                    }
                });
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        if (pageListener != null) {
            viewPager.addOnPageChangeListener(pageListener);
        }
        viewPager.setCurrentItem(getIntent().getIntExtra(EXTRA_INDEX, 0), false);
    }

    /**
     * Fades the black background behind the pictures (1 opaque, 0 clear).
     */
    public void setBackgroundAlpha(float alpha) {
        root.getBackground().mutate().setAlpha((int) (Math.max(0f, Math.min(1f, alpha)) * 255));
    }

    @Override
    protected void onDestroy() {
        if (pageListener != null) {
            viewPager.removeOnPageChangeListener(pageListener);
        }
        super.onDestroy();
    }
}
