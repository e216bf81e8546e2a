/*
 * Sends the "viewImg" analytics event through MobclickAgent, using the application context.
 */
package app.share;

import com.jalnevo.xshare.XShareApp;
import com.umeng.analytics.MobclickAgent;

/**
 * 友盟统计事件点定义
 */
public class EventTracker {

    public static void logViewImageEvent() {
        MobclickAgent.onEvent(XShareApp.getContext(), "viewImg");
    }
}
