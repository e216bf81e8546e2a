/*
 * A Handler that passes each message to a Handler.Callback it holds only weakly, so the handler
 * does not keep the callback reachable. After the callback is collected, messages are dropped.
 */
package app.image.save;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class WeakCallbackHandler extends Handler
{
    public WeakReference<Callback> callbackRef;

    public WeakCallbackHandler(Callback callback)
    {
        callbackRef = new WeakReference<Callback>(callback);
    }

    @Override
    public void handleMessage(Message msg)
    {
        if(callbackRef != null && callbackRef.get() != null)
            callbackRef.get().handleMessage(msg);
    }
}
