/*
 * Runs BLE advertising of an access point description on the given looper, rebuilding and
 * restarting it as its inputs change. Callers add and remove blocking reasons with setFlag and
 * clearFlag, and advertising starts only once none remain; bit 0 is set at construction and bit 4
 * when no adapter is available. Bluetooth state events, access point updates and advertise
 * failures all become handler messages, so session and apInfo are changed only in handleMessage.
 * Each AdvertiseSession owns a codec and a callback, and messages from a session that has since
 * been replaced are ignored.
 */
package ble.advertise;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalnevo.xshare.kp.APInfo;

import java.lang.ref.WeakReference;

import app.core.WifiService;
import app.link.BitMask;
import app.link.IntentListener;
import app.link.LinkLog;
import app.link.WifiBroadcastCenter;
import app.link.WifiIntents;

@SuppressLint({"MissingPermission,NewApi"})
public class WifiAdvertiser implements IntentListener, Handler.Callback {
    private static final int KP_ADVERTISER_INIT = 0;
    private static final String TAG = "WiFiAdv";
    public BluetoothAdapter adapter;
    public APInfo apInfo;
    // Last Bluetooth state seen; it is reset to -1 on start so that the next state event is always
    // forwarded.
    public int btState;
    public Context context;
    public Handler handler;
    // Reasons that keep advertising off; a session is started only when this becomes empty.
    public BitMask pending;
    public boolean ready;
    public AdvertiseSession session;

    public static boolean isAvailable(Context ctx) {
        return BluetoothSupport.supportsBleApi21(ctx);
    }

    public WifiAdvertiser(Context ctx, Looper looper) {
        this.context = ctx;
        this.pending = new BitMask();
        this.pending.setBit(KP_ADVERTISER_INIT);
        this.handler = new Handler(looper, this);
        initAdapter();
    }

    @Override // app.link.IntentListener
    public void onEvent(int type, Intent intent) {
        // Type 3 is the Bluetooth state event, and state 12 is BluetoothAdapter.STATE_ON, so
        // turning Bluetooth on restarts advertising and any other state change stops it.
        if (type == 3) {
            int state = WifiIntents.getBluetoothState(intent);
            if (this.btState != state) {
                this.btState = state;
                if (state == 12) {
                    this.handler.sendMessage(this.handler.obtainMessage(KP_ADVERTISER_INIT, 3, KP_ADVERTISER_INIT, null));
                    return;
                }
                this.handler.sendMessage(this.handler.obtainMessage(KP_ADVERTISER_INIT, 4, KP_ADVERTISER_INIT, null));
            }
        }
    }

    // Only the change from empty to non-empty posts arg1 1, which releases the session; setting
    // further bits posts nothing.
    public synchronized void setFlag(int flag) {
        boolean make_start = this.pending.isEmpty();
        this.pending.setBit(flag);
        if (make_start) {
            // Removes every queued what-0 message, including pending retries and Bluetooth state
            // messages, so the release is not followed by a stale restart.
            this.handler.removeMessages(KP_ADVERTISER_INIT);
            this.handler.sendMessage(this.handler.obtainMessage(KP_ADVERTISER_INIT, 1, KP_ADVERTISER_INIT, null));
        }
    }

    @SuppressLint("MissingPermission")
    public synchronized void clearFlag(int flag) {
        boolean make_stop = this.pending.isEmpty();
        this.pending.clearBit(flag);
        if (!make_stop && this.pending.isEmpty()) {
            this.handler.removeMessages(KP_ADVERTISER_INIT);
            this.handler.sendMessage(this.handler.obtainMessage(KP_ADVERTISER_INIT, 0, KP_ADVERTISER_INIT, null));
        }
    }

    // Does nothing until a session exists.
    public final void startAdvertising() {
        if (this.session != null) {
            if (WifiService.enabled) {
                LinkLog.logDebug(TAG, "startAdvertising");
            }
            this.session.startAdvertising();
        }
    }

    public final void stopAdvertising() {
        if (this.session != null) {
            if (WifiService.enabled) {
                LinkLog.logDebug(TAG, "stopAdvertising");
            }
            this.session.stopAdvertising();
        }
    }

    // Bit 4 stays set when the BLE API is missing or no adapter is obtained, so advertising cannot
    // start until that bit is cleared.
    public final void initAdapter() {
        this.ready = false;
        if (BluetoothSupport.supportsBleApi21(this.context) && this.adapter == null) {
            this.adapter = BluetoothSupport.obtainAdapter();
            if (this.adapter == null) {
                this.pending.setBit(4);
            } else {
                this.ready = true;
            }
        } else {
            this.pending.setBit(4);
        }
    }

    public boolean isReady() {
        return this.ready;
    }

    @Override // android.os.Handler.Callback
    public boolean handleMessage(Message msg) {
        int i = msg.what;
        if (i == 0) {
            switch (msg.arg1) {
            case 0: // Start
                this.btState = -1;
                WifiBroadcastCenter.EventTypes filter = new WifiBroadcastCenter.EventTypes();
                filter.addType(3);
                WifiBroadcastCenter.getInstance().registerListener(this, filter);
                // With no APInfo yet, no session is created, and later updates only store the info
                // until the next start.
                if (this.apInfo != null) {
                    this.session = new AdvertiseSession(this.apInfo, this.handler, this.adapter);
                    this.session.start();
                    startAdvertising();
                }
                break;
            case 1: // Release
                WifiBroadcastCenter.getInstance().unregisterListener(this);
                stopAdvertising();
                // Once the session is dropped, later retry and too-large messages that name it
                // have no effect.
                this.session = null;
                break;
            case 2: // Retry
                // obj is the session that failed; a message from a replaced session is ignored.
                if (msg.obj == this.session && this.session != null) {
                    AdvertiseSession.retry(this.session);
                }
                break;
            case 3:
                startAdvertising();
                break;
            case 4:
                stopAdvertising();
                break;
            case 5: // Advertise data too large
                if (msg.obj == this.session && this.session != null) {
                    AdvertiseSession.degradeSession(this.session);
                }
                break;
            }
        } else if (i == 1) {
            APInfo new_ap = (APInfo) msg.obj;
            this.apInfo = new_ap;
            // The new info is used only while a session is live, and replaces it after stopping
            // it; a null info stops the current session but keeps the reference.
            if (new_ap != null && this.session != null) {
                stopAdvertising();
                this.session = new AdvertiseSession(new_ap, this.handler, this.adapter);
                this.session.start();
                startAdvertising();
            } else {
                stopAdvertising();
            }
        }
        return true;
    }

    // Ignored when no adapter was obtained; a queued update that has not been handled yet is
    // replaced by this one.
    public void updateInfo(APInfo apInfo) {
        if (this.adapter != null) {
            this.handler.removeMessages(KP_ADVERTISER_INIT + 1);
            this.handler.sendMessage(this.handler.obtainMessage(KP_ADVERTISER_INIT + 1, apInfo));
        }
    }

    public static class AdvertiseSession {
        /**
         * Counts failed starts; the first four failures restart advertising and the fifth stops
         * it.
         */
        public int retryCount = 0;
        // size of the scan response part; 24 once the data has been shrunk
        public int stage = 29;
        /**
         * stopAdvertising passes this same object to the advertiser, so it must stay the one used
         * to start this session.
         */
        public AdvertiseCallback callback = new AdvertiseCallback() {

            @Override // android.bluetooth.le.AdvertiseCallback
            public void onStartFailure(int errorCode) {
                super.onStartFailure(errorCode);
                Handler handler = (Handler) AdvertiseSession.getHandlerRef(AdvertiseSession.this).get();
                if (handler != null) {
                    // Error 1 is ADVERTISE_FAILED_DATA_TOO_LARGE and goes to the shrink path (arg1
                    // 5); every other error goes to the retry path (arg1 2).
                    if (errorCode == 1) {
                        handler.sendMessage(handler.obtainMessage(0, 5, 0, AdvertiseSession.this));
                    } else {
                        handler.sendMessage(handler.obtainMessage(0, 2, 0, AdvertiseSession.this));
                    }
                }
            }

            @Override // android.bluetooth.le.AdvertiseCallback
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                super.onStartSuccess(settingsInEffect);
            }
        };
        public APInfo info;
        public AdvertiseDataCodec codec;
        /**
         * Held weakly, so once the handler has been collected, failures post nothing.
         */
        public WeakReference<Handler> handlerRef;
        public BluetoothAdapter adapter;

        public AdvertiseSession(APInfo info2, Handler handler, BluetoothAdapter adapter) {
            this.info = info2;
            this.codec = new AdvertiseDataCodec();
            this.handlerRef = new WeakReference<>(handler);
            this.adapter = adapter;
        }

        public static void retry(AdvertiseSession session) {
            session.retryOrGiveUp();
        }

        public static void degradeSession(AdvertiseSession session) {
            session.degrade();
        }

        public static WeakReference getHandlerRef(AdvertiseSession session) {
            return session.handlerRef;
        }

        public void start() {
            // Allows every field, with 24 bytes for the advertisement and 29 for the scan
            // response; advertising still needs a separate startAdvertising call.
            this.codec.buildAdvertData(this.info, -1, 24, 29);
        }

        public final void retryOrGiveUp() {
            this.retryCount++;
            if (this.retryCount < 5) {
                startAdvertising();
            } else {
                stopAdvertising();
            }
        }

        // Rebuilds the data without optional fields and a smaller scan response
        public final void degrade() {
            int i = this.stage;
            // Runs once per session, so a further too-large failure after shrinking does not
            // rebuild again.
            if (i != 24) {
                this.stage = 24;
                // Flags 0 drops IP, port and frequency, and the split becomes 20 of 44 bytes; if
                // even that does not fit, tooLong leaves startAdvertising only stopping.
                this.codec.buildAdvertData(this.info, KP_ADVERTISER_INIT, 20, 24);
                startAdvertising();
            }
        }

        public void startAdvertising() {
            // Stops any advertising already started with this callback before starting again.
            stopAdvertising();
            BluetoothAdapter bluetoothAdapter = this.adapter;
            // Nothing starts when the codec marked the data too long or Bluetooth is off; a later
            // state-on event calls this again.
            if (bluetoothAdapter != null && !this.codec.tooLong && bluetoothAdapter.isEnabled()) {
                // Non-connectable, with mode 1 being ADVERTISE_MODE_BALANCED and power 1
                // ADVERTISE_TX_POWER_LOW; a timeout of 0 means no time limit.
                AdvertiseSettings settings = new AdvertiseSettings.Builder().setConnectable(false).setTimeout(0).setAdvertiseMode(1).setTxPowerLevel(1).build();
                try {
                    BluetoothLeAdvertiser advertiser = this.adapter.getBluetoothLeAdvertiser();
                    if (advertiser != null) {
                        AdvertiseDataCodec advertiseDataCodec = this.codec;
                        advertiser.startAdvertising(settings, advertiseDataCodec.advertData, advertiseDataCodec.scanResponseData, this.callback);
                    }
                } catch (Exception e) {
                    LinkLog.logWarning("BLE", "startAdvertising: " + e);
                    Handler handler = this.handlerRef.get();
                    if (handler != null) {
                        // A start that throws is retried after one second through the same path as
                        // callback failures, so it counts toward the five tries.
                        handler.sendMessageDelayed(handler.obtainMessage(0, 2, 0, this), 1000L);
                    }
                }
            }
        }

        public void stopAdvertising() {
            BluetoothAdapter bluetoothAdapter = this.adapter;
            if (bluetoothAdapter != null) {
                try {
                    BluetoothLeAdvertiser advertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
                    if (advertiser != null) {
                        advertiser.stopAdvertising(this.callback);
                    }
                } catch (Exception e) {
                    LinkLog.logWarning("BLE", "stopAdvertising: " + e);
                }
            }
        }
    }
}
