/*
 * Robolectric tests of the update check behind MoreActivity's check_new_version button.
 * checkAgainst writes an upgrade record with a chosen versionCode, serves it from UpdateServer on
 * the fixed port of the app's API base URL, and clicks the button. settled then waits until a
 * toast or a started activity appears. A code above the installed one must open UpdateActivity
 * with the served info; the installed code itself must only toast that the app is the latest.
 */
package startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.jalnevo.xshare.R;
import com.jalnevo.xshare.activity.MoreActivity;
import com.jalnevo.xshare.http.bean.UpdateInfo;
import com.jalnevo.xshare.update.UpdateActivity;

import org.junit.After;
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

import updateserver.UpdateServer;

/** More -> "check for updates" through ApiClient, against the replacement update server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class AppInitializerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Null until checkAgainst runs, which is why stop checks it before stopping.
     */
    private UpdateServer server;

    private MoreActivity checkAgainst(int versionCode) throws Exception {
        // 1 KiB of zeros; no test here downloads it.
        Files.write(tmp.newFile("xs.apk").toPath(), new byte[1024]);
        File record = tmp.newFile("upgrade.json");
        Files.write(record.toPath(), ("{\"code\":0,\"msg\":\"ok\",\"data\":{\"versionCode\":" + versionCode
                + ",\"versionName\":\"v" + versionCode + "\",\"desc\":\"d\",\"force\":false,\"url\":\"xs.apk\"}}")
                .getBytes(StandardCharsets.UTF_8));
        server = new UpdateServer(record);
        // Unlike in UpdateActivityTest, the port cannot be 0, because the app builds its own URL
        // instead of taking one from the test.
        server.start(18089); // the port of xshare.api.baseUrl in pom.xml
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        more.findViewById(R.id.check_new_version).performClick();
        return more;
    }

    /**
     * Up to 100 rounds of 50 ms, about 5 s, idling the main looper after each sleep. It stops at
     * the first toast or started activity and never fails on its own, leaving that to the asserts.
     */
    private void settled(MoreActivity more) throws InterruptedException {
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null
                && shadowOf(more).peekNextStartedActivity() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void newerVersionOpensUpdateActivityWithIt() throws Exception {
        MoreActivity more = checkAgainst(9999);
        settled(more);
        Intent next = shadowOf(more).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), next.getComponent().getClassName());
        // checkAgainst names the version "v" plus the code, so v9999 shows the parcel carries this
        // very record.
        assertEquals("v9999", ((UpdateInfo) next.getParcelableExtra("info")).getVersionName());
    }

    @Test
    public void sameVersionSaysItIsTheNewest() throws Exception {
        // Reads the installed versionCode, so the record matches it whatever the build sets.
        int own = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0).versionCode;
        MoreActivity more = checkAgainst(own);
        settled(more);
        // An equal code does not count as newer, so nothing is started.
        assertNull(shadowOf(more).getNextStartedActivity());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.update_latest), ShadowToast.getTextOfLatestToast());
    }
}
