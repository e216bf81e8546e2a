/*
 * Robolectric tests of UpdateActivity's download, cancel and failure paths against a local
 * UpdateServer. Before each test, a fixed-seed 600 KiB apk and an upgrade record pointing at it
 * are written into a temporary folder and served. openWithServedInfo then fetches the info over
 * real HTTP through Retrofit and UpgradeApi and opens the activity with it, so the activity gets
 * what the app itself would parse. A click on the update button starts the download off the test
 * thread, and waitFor idles the main looper until a started activity or a toast shows how it
 * ended. @After stops the server, so each test has its own.
 */
package com.jalnevo.xshare.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.jalnevo.xshare.R;
import com.jalnevo.xshare.activity.AppInstallActivity;
import com.jalnevo.xshare.http.bean.UpdateInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import api.UpgradeApi;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Started on port 0 in serveNewVersion; the tests reach it only through getBaseUrl, never
     * through a fixed port.
     */
    public UpdateServer server;
    /**
     * 614400 random bytes, so a download that is cut short or altered fails the byte-for-byte
     * check in the install test.
     */
    public byte[] apk = new byte[600 * 1024];

    @Before
    public void serveNewVersion() throws Exception {
        // Seed 7 gives the same bytes on every run, so a failure repeats.
        new Random(7).nextBytes(apk);
        Files.write(tmp.newFile("xs.apk").toPath(), apk);
        File record = tmp.newFile("upgrade.json");
        // The record gives only a relative url and no size; openWithServedInfo asserts that the
        // server answers with baseUrl + /files/xs.apk and a size of 614400, taken from the file.
        Files.write(record.toPath(), ("{\"code\":0,\"msg\":\"ok\",\"data\":{\"versionCode\":9999,\"versionName\":\"9.9\","
                + "\"desc\":\"new\",\"force\":false,\"url\":\"xs.apk\"}}").getBytes(StandardCharsets.UTF_8));
        server = new UpdateServer(record);
        server.start(0);
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * blockingFirst waits on this thread for the single response, so the info is ready before the
     * activity is built.
     */
    public UpdateActivity openWithServedInfo() {
        UpdateInfo info = new Retrofit.Builder().baseUrl(server.getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build().create(UpgradeApi.class).checkUpgrade().blockingFirst().getData();
        assertEquals(server.getBaseUrl() + "/files/xs.apk", info.getUrl());
        assertEquals(apk.length, info.getSize());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdateActivity.class)
                .putExtra("info", info).putExtra("fromUser", true);
        // setup runs create, start and resume, so the update button and progressDialog exist when
        // a test clicks.
        return Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
    }

    /**
     * Polls done up to 500 times with 20 ms sleeps, about 10 s, idling the main looper each round
     * so posted callbacks run. It never fails on time-out; the asserts after it do. The last idle
     * runs anything posted after done turned true.
     */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadShowsProgressAndEndsInInstallOfTheDownloadedApk() throws Exception {
        UpdateActivity activity = openWithServedInfo();
        activity.findViewById(R.id.update_btn).performClick();
        // The progress layout is already visible straight after the click, with no looper idling
        // in between.
        assertEquals(View.VISIBLE, activity.progressDialog.progressLayout.getVisibility());

        // Only a started activity marks the end here; peek leaves it in place for
        // getNextStartedActivity to take.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppInstallActivity.class.getName(), install.getComponent().getClassName());
        File downloaded = new File(install.getStringExtra("path"));
        assertEquals(new File(activity.downloadDir, "xShareUpdate.apk"), downloaded);
        assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));
        // The default is true, so this passes only if the extra was set to false, not left out.
        assertFalse(install.getBooleanExtra("split", true));
    }

    @Test
    public void apkMissingOnServerEndsInErrorAndStartsNoInstall() throws Exception {
        UpdateActivity activity = openWithServedInfo();
        // Deleted after the info was fetched, so url and size are valid but the download itself
        // fails; assertTrue makes sure the file is really gone.
        assertTrue(new File(tmp.getRoot(), "xs.apk").delete());
        activity.findViewById(R.id.update_btn).performClick();

        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.update_dlg_download_error), ShadowToast.getTextOfLatestToast());
        // A failed download leaves no apk behind under downloadDir.
        assertFalse(new File(activity.downloadDir, "xShareUpdate.apk").exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void cancelledDownloadLeavesNoApkAndStartsNoInstall() throws Exception {
        UpdateActivity activity = openWithServedInfo();
        activity.findViewById(R.id.update_btn).performClick();
        // Cancel comes straight after the start, with no idling between the two clicks.
        activity.progressDialog.findViewById(R.id.btnCancel).performClick();

        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.update_dlg_cancel_download), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(activity.downloadDir, "xShareUpdate.apk").exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Cancelling also closes the activity.
        assertTrue(activity.isFinishing());
    }
}
