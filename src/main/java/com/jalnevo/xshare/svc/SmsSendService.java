/*
 * A bindable service whose onBind returns the same plain Binder object to every client.
 */
package com.jalnevo.xshare.svc;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class SmsSendService extends Service {

    public final Binder binder = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
