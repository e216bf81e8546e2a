/*
 * Base class for hotspot starters: startGroup tries to bring up a hotspot and reports through
 * StartResult, while cancel sets a flag that subclasses read and extend to stop a pending start.
 */
package app.hotspot;

import app.core.ApConfig;

public abstract class HotspotStarter {

    public boolean cancelled;

    /**
     * 父类会设置cancelled，但子类还得处理当前action
     */
    public void cancel() {
        cancelled = true;
    }

    public abstract StartResult startGroup(int requestCode, String ssid, String password, int frequency);

    public abstract String getSsid(String sub, int priority, int lowestBand, ApConfig baseCfg);

    public static class StartResult {
        public boolean ok;
        public int errorCode;
        public String ssid;
        public String password;
        public int flags;
        public String tag;

        /**
         * Subclasses use error code 2 for a failed start and 3 for a cancelled one.
         */
        public void setError(int code) {
            ok = false;
            errorCode = code;
        }

        public void setSuccess() {
            ok = true;
            errorCode = 0;
        }
    }


}
