/*
 * Bridges one SessionDriver and one weakly held SessionListener. The driver reports packets and a
 * result through SessionCallback, and the session passes them on only while it is neither closed
 * nor cancelled. setListener registers the listener once and hooks this session into the driver
 * installed at that moment, so setDriver must come first. A result notifies, then closes, and
 * close calls the driver's start2 at most once.
 */
package app.link;

import java.lang.ref.WeakReference;

/**
 * 会话：将 {@link SessionDriver} 的结果与数据包转发给弱引用持有的监听器。
 * 关闭或取消后不再通知监听器。
 */
public class LinkSession implements SessionDriver.SessionCallback
{
    public interface SessionListener {
        void onFinished(LinkSession session);

        void onPacket(Packet packet,LinkSession session);
    }
    /**
     * Weak reference: once the listener is otherwise unreachable, notifications are dropped
     * silently.
     */
    public WeakReference<SessionListener> listenerRef;
    public boolean finished;
    public boolean cancelled;
    public int sessionId;
    public boolean closed;
    public int result;
    /**
     * A no-op driver by default, so close, sendPacket and getInfo work before setDriver is called.
     */
    public SessionDriver driver = new SessionDriver.NoOpDriver();

    public LinkSession(int groupId) {
        this.sessionId = groupId;
    }

    @Override
    public void onPacket(Packet packet) {
        notifyMessage(packet);
    }

    @Override
    public void onResult(int result) {
        // setResult runs before close because it skips the listener once closed is true.
        setResult(result);
        close();
    }

    public final void setResult(int result){
        this.result = result;
        if (this.listenerRef != null) {
            SessionListener l = this.listenerRef.get();
            if (l != null && !closed && !cancelled) {
                l.onFinished(this);
            }
        }
    }

    public final void notifyMessage(Packet msg) {
        if (this.listenerRef != null) {
            SessionListener l = this.listenerRef.get();
            if (l != null && !closed && !cancelled) {
                l.onPacket(msg,this);
            }
        }
    }

    public synchronized void close()
    {
        // The flag, checked under the lock, makes start2 run only on the first close.
        if(!closed){
            closed = true;
            driver.start2();
        }
        else return;
    }

    public void finish() {
        finished = true;
        close();
    }

    public void cancel(){
        // This only suppresses listener notifications; it does not close the driver or stop
        // sendPacket.
        cancelled = true;
    }

    public int getSessionId() {
        return sessionId;
    }

    public String getInfo(){
        return driver.getInfo();
    }

    public boolean isFinished() {
        return finished;
    }

    public void sendPacket(Packet packet) {
        if (closed) return;
        driver.send(packet);
    }

    public void setDriver(SessionDriver inter) {
        this.driver = inter;
    }

    public synchronized void setListener(SessionListener l){
        if(closed) return;

        // Only the first listener is kept. The driver's stop is called after this session is
        // registered with it.
        if(listenerRef==null){
            listenerRef = new WeakReference<>(l);
            this.driver.setListener(this);
            this.driver.stop();
        }
    }
}
