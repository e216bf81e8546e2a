/*
 * Builds the ad SDK configuration and starts the SDK at most once per process, tracked by a static
 * flag. initAds and getAdManager both go through initSdk, and getAdManager first starts the SDK
 * with the application context if that has not happened yet. The app ID comes from the
 * remote-config key ttadid, with a built-in value used when that key is empty.
 */
package app.ads;

import android.content.Context;
import android.text.TextUtils;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTCustomController;
import com.jalnevo.xshare.XShareApp;
import com.umeng.cconfig.UMRemoteConfig;

//默认初始化sdk
public class TtAdBootstrap {
    public static boolean initialized;

    public static TTAdConfig buildConfig(Context context) {
        String adID = UMRemoteConfig.getInstance().getConfigValue("ttadid");
        if (TextUtils.isEmpty(adID)) {
            adID = "YOUR_TT_APP_ID";
        }
        return new TTAdConfig.Builder()
                .appId(adID)
                .appName("近传")
                .titleBarTheme(0)
                .useTextureView(true) //使用TextureView控件播放视频
                .allowShowNotify(true) //是否允许sdk展示通知栏提示
                .debug(true) //测试阶段打开，可以通过日志排查问题
                .debug(false)
                .directDownloadNetworkType(4, 3) //允许直接下载的网络状态集合
                .supportMultiProcess(false) //是否支持多进程
                .needClearTaskReset()
                .customController(new TTCustomController() {
                    @Override
                    public String getDevOaid() {
                        // When no OAID is stored on the application class, the controller's
                        // default answer is returned instead.
                        String oaid = XShareApp.oaid;
                        if (oaid != null) return oaid;
                        return super.getDevOaid();
                    }
                })
                .build();
    }


    public static void initSdk(Context context) {
        if (initialized) {
            return;
        }
        TTAdConfig config = buildConfig(context);
        TTAdSdk.init(context, config, new TTAdSdk.InitCallback() {
            @Override
            public void success() {
            }

            @Override
            public void fail(int code, String msg) {
            }
        });
        // The flag is set as soon as init is requested, not in success(). Because fail() does
        // nothing, a start that fails is not retried by later calls.
        initialized = true;
    }

    public static TTAdManager getAdManager() {
        if (!initialized) {
            initAds(XShareApp.appContext);
        }
        return TTAdSdk.getAdManager();
    }

    //初始化sdk
    public static void initAds(Context context) {
        initSdk(context);
    }
}
