package app.ads;

import android.text.TextUtils;

import com.jalnevo.xshare.XShareApp;
import com.umeng.cconfig.UMRemoteConfig;

import app.util.PreferenceStore;

public class StartupInit {

    /**
     * Plain static flag with no synchronization, set before the SDK init runs.
     */
    public static boolean initialized = false;

    //poly 正常需求初始化sdk
    public static void init() {
        initIfEnabled();
    }

    /**
     * Returns true whenever both switches are on, even if init already ran. The remote value must
     * be exactly "1", and a null value counts as off.
     */
    public static boolean initIfEnabled() {

        String verInfo = UMRemoteConfig.getInstance().getConfigValue("ttad");
        boolean switchOn = PreferenceStore.getInstance().getBoolean("PREF_poly",false);
        if (switchOn && TextUtils.equals("1", verInfo)) {
            if (!initialized) {
                initialized = true;
                TtAdBootstrap.initAds(XShareApp.appContext);
            }
            return true;
        }
        return false;
    }

    /** Whether the ad SDK may be used: both switches on (starting it if it isn't yet). */
    public static boolean isReady() {
        return initIfEnabled();
    }
}
