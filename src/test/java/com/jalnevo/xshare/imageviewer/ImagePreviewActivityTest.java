/*
 * Opens ImagePreviewActivity through FileActions.previewImages, using a list with a plain-file
 * picture and a media store picture and starting at the second. It then drives the visible page's
 * FingerDragHelper with touch events. A drag of half the dismiss distance dims the background but
 * leaves the screen open, while a drag past that distance finishes it. Glide is torn down after
 * the test so its shared state does not carry into other tests.
 */
package com.jalnevo.xshare.imageviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;

import com.bumptech.glide.Glide;
import com.jalnevo.xshare.subscaleview.FingerDragHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import app.backup.FileItem;
import app.backup.MediaStoreProvider;
import app.util.FileActions;

@RunWith(RobolectricTestRunner.class)
public class ImagePreviewActivityTest {

    @After
    public void releaseGlide() {
        Glide.tearDown();
    }

    /**
     * Writes an 8 by 8 PNG into the activity's files dir and wraps its path in a FileItem;
     * try-with-resources closes the stream before anything reads the file.
     */
    private FileItem picture(Activity activity, String name) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        FileItem item = new FileItem();
        item.path = file.getPath();
        return item;
    }

    /** A photo as the send page's photo list has it: a media store uri. */
    private FileItem mediaPicture(Activity activity) throws Exception {
        // The provider's files dir is pointed at the activity's own. addImage returns the new
        // row's id, and the picture file is named after that id. The path is then swapped for the
        // images content uri ending in the same id, so the preview has to load it through the
        // provider.
        MediaStoreProvider media = MediaStoreProvider.install();
        media.files = activity.getFilesDir();
        FileItem item = picture(activity, String.valueOf(media.addImage("b.png", 100, 0, "7", "Camera")));
        item.path = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new File(item.path).getName()).toString();
        return item;
    }

    private static MotionEvent event(int action, float y) {
        long now = SystemClock.uptimeMillis();
        // Every event uses x 100 and the current uptime; only y changes, so each drag is purely
        // vertical.
        return MotionEvent.obtain(now, now, action, 100, y, 0);
    }

    @Test
    public void pictureOpensInThePreviewAndADragPastTheDismissDistanceClosesIt() throws Exception {
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<FileItem> items = new ArrayList<>();
        items.add(picture(list, "a.png"));
        items.add(mediaPicture(list));
        // Index 1 makes the media store picture the first page shown.
        FileActions.previewImages(list, items, 1, null, false, null);

        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(ImagePreviewActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ImagePreviewActivity> controller =
                Robolectric.buildActivity(ImagePreviewActivity.class, intent).setup().visible();
        ImagePreviewActivity preview = controller.get();
        assertEquals(1, preview.viewPager.getCurrentItem());
        FingerDragHelper page = null;
        // The page on screen is the child whose left edge equals the pager's scroll offset; the
        // other children are neighbouring pages.
        for (int c = 0; c < preview.viewPager.getChildCount(); c++) {
            if (preview.viewPager.getChildAt(c).getLeft() == preview.viewPager.getScrollX()) {
                page = (FingerDragHelper) preview.viewPager.getChildAt(c);
            }
        }
        // Waits up to 100 rounds of 20 ms for Glide to set the drawable on the shown page.
        for (int i = 0; i < 100 && page.photoView.getDrawable() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(page.photoView.getDrawable());

        // A short drag dims the background and springs back; a long one closes the screen.
        float start = 100 + 3 * android.view.ViewConfiguration.get(preview).getScaledTouchSlop();
        page.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 100));
        page.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, start));
        page.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, start + FingerDragHelper.sDismissDistance / 2f));
        // Half the dismiss distance lowers the root background's alpha below 255.
        assertTrue(preview.root.getBackground().getAlpha() < 255);
        page.dispatchTouchEvent(event(MotionEvent.ACTION_UP, start + FingerDragHelper.sDismissDistance / 2f));
        // Releasing short of the dismiss distance leaves the screen open.
        assertFalse(preview.isFinishing());

        page.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 100));
        page.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, start));
        // Moving ten pixels past the dismiss distance and then releasing finishes the screen.
        page.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, start + FingerDragHelper.sDismissDistance + 10));
        page.dispatchTouchEvent(event(MotionEvent.ACTION_UP, start + FingerDragHelper.sDismissDistance + 10));
        assertTrue(preview.isFinishing());
    }
}
