package app.ads;

import static org.junit.Assert.assertFalse;

import app.util.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupInitTest {
    /** The policy alone doesn't start ads: the remote "ttad" switch has no value, so it counts as off. */
    @Test
    public void adsStayOffWithoutRemoteSwitch() {
        PreferenceStore.getInstance().putBoolean("PREF_poly", true);
        StartupInit.init();
        assertFalse(StartupInit.isReady());
        assertFalse(TtAdBootstrap.initialized);
    }
}
