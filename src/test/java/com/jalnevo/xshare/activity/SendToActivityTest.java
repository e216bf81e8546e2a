/*
 * Robolectric tests for SendToActivity, which takes an ACTION_SEND file share, parses it on the
 * shared TaskExecutor pool and then starts MainActivity with the parsed list. Each test writes a
 * small file into the cache dir and passes its file Uri as EXTRA_STREAM. Parsing runs on real
 * executor threads while the hand-off goes through the paused main looper, so the tests alternate
 * real sleeps with advancing the looper clock.
 */
package com.jalnevo.xshare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.jalnevo.xshare.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import app.backup.ApInfoParser;
import app.share2.TaskExecutor;

@RunWith(RobolectricTestRunner.class)
public class SendToActivityTest {

    @Test
    public void sharedFileGoesToMainAsTheShareList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getCacheDir(), "photo.jpg");
        Files.write(file.toPath(), new byte[]{1, 2, 3, 4, 5});
        Intent send = new Intent(Intent.ACTION_SEND).setClass(app, SendToActivity.class)
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        SendToActivity sendTo = Robolectric.buildActivity(SendToActivity.class, send).setup().get();

        // The list is read on the executor and handed on after at least a second.
        Intent main = null;
        // Up to 50 rounds: 20 ms of real time lets the executor thread work, and 100 ms of looper
        // time per round covers the one-second delay.
        for (int i = 0; i < 50 && main == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            main = shadowOf(sendTo).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("opShare", main.getStringExtra("action"));
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        ArrayList<ApInfoParser> items = main.getParcelableArrayListExtra("ShareData");
        assertEquals(1, items.size());
        assertEquals("photo.jpg", items.get(0).name);
        // The five bytes written above.
        assertEquals(5, items.get(0).size);
        // The item's extra carries this activity's shareId, which ties the list to the share that
        // produced it.
        assertEquals(sendTo.shareId, items.get(0).extra);
    }

    @Test
    public void cancelWhileParsingOpensNothing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getCacheDir(), "song.mp3");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        Intent send = new Intent(Intent.ACTION_SEND).setClass(app, SendToActivity.class)
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        // The executor's four threads are busy, so the list is parsed only after the cancel.
        ExecutorService executor = TaskExecutor.getInstance().getExecutor();
        CountDownLatch busy = new CountDownLatch(1);
        // Each task waits on the latch, so all four threads stay taken until countDown.
        for (int i = 0; i < 4; i++) {
            executor.execute(() -> {
                try {
                    busy.await();
                } catch (InterruptedException ignored) {
                }
            });
        }
        SendToActivity sendTo = Robolectric.buildActivity(SendToActivity.class, send).setup().get();
        // The cancel is clicked while the parse work is still waiting for a free thread.
        sendTo.findViewById(R.id.share_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        busy.countDown();
        // Waits up to five seconds for a no-op task queued after the parse work, which gives the
        // released threads time to run it.
        executor.submit(() -> { }).get(5, TimeUnit.SECONDS);
        // Twenty rounds move the looper two seconds on, past the delay, so any hand-off posted
        // despite the cancel would show up.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertNull(shadowOf(sendTo).getNextStartedActivity());
    }
}
