/*
 * Base class for the transport behind a LinkSession. Subclasses implement stop, start2, send and
 * getInfo, and report back through notifyPacket and notifyResult, which reach the registered
 * SessionCallback through a weak reference. NoOpDriver is the inert default.
 */
package app.link;

import java.lang.ref.WeakReference;

/**
 * 会话驱动：通过弱引用将结果与数据包回调给监听器。
 */
public abstract class SessionDriver {
    /**
     * Null until setListener is called; both notify methods do nothing then, or after the callback
     * has been collected.
     */
    public WeakReference<SessionCallback> listener;

    public interface SessionCallback {
        void onPacket(Packet packet);

        void onResult(int result);
    }

    public static class NoOpDriver extends SessionDriver {
        @Override
        public void stop() {
        }

        @Override
        public void start2() {
        }

        @Override
        public void send(Packet packet) {
        }

        @Override
        public String getInfo() {
            return "";
        }
    }

     public void notifyResult(int result) {
        if (this.listener != null) {
            SessionCallback inter = (SessionCallback) this.listener.get();
            if (inter != null) {
                inter.onResult(result);
            }
        }
    }

     public void notifyPacket(Packet packet) {
        if (this.listener != null) {
            SessionCallback inter = (SessionCallback) this.listener.get();
            if (inter != null) {
                inter.onPacket(packet);
            }
        }
    }

    public void setListener(SessionCallback inter) {
        // Each call replaces the previous callback.
        this.listener = new WeakReference(inter);
    }

    /**
     * 会话设置监听器后调用
     */
    public abstract void stop();

    /**
     * 会话关闭时调用
     */
    public abstract void start2();

    public abstract void send(Packet packet);

    public abstract String getInfo();
}
