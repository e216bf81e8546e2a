/*
 * Scans for Bluetooth LE advertisements, parses each scan record into an APInfo and keeps a list
 * of recently seen entries that it reports to a ResultListener. Callers block and unblock scanning
 * with setScanFlag and clearScanFlag, and scanning runs only while no flag is set. These
 * transitions are posted as messages to a Handler on the given Looper, where handleMessage starts
 * or stops one of two ScanStrategy implementations chosen by API level. Scan callbacks feed
 * processScanRecord, which parses through a cache and posts each hit back to the handler, so the
 * results list changes only on that looper. A delayed rescan message prunes entries not seen for
 * ten seconds and restarts the scan.
 */
package ble.advertise;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import app.core.WifiService;

import com.jalnevo.xshare.kp.APInfo;
import com.jalnevo.xshare.kp.ResultCache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import app.link.BitMask;
import app.link.IntentListener;
import app.link.LinkLog;
import app.link.WifiBroadcastCenter;
import app.link.WifiIntents;

@SuppressLint({"MissingPermission,NewApi"})
public class GroupController implements IntentListener, Handler.Callback {
    public BluetoothAdapter adapter;
    public boolean available;
    // Maps raw scan-record bytes to their parse result, failed parses included, so a repeated
    // advertisement is parsed only once.
    public ResultCache cache;
    // Blocking flags; scanning only runs while none of them is set.
    public BitMask flags;
    public Handler handler;
    public ResultListener listener;
    // Read and changed only in handleMessage on the handler's looper; the listener always receives
    // a fresh copy.
    public List<APInfo> results;
    // Last Bluetooth state seen from broadcasts; reset to -1 whenever scanning is unblocked, so
    // the next broadcast with a real state counts as a change.
    public int state;
    public ScanStrategy strategy;

    public interface ResultListener {
        void onResults(List<APInfo> list);
    }

    // Bit 0 starts set, so nothing scans until a caller clears it. Below API 18, without the BLE
    // feature or without an adapter, bit 4 is set as well and strategy stays null, which makes
    // start and stop no-ops.
    public GroupController(Context c, ResultListener listener, Looper looper) {
        BitMask bitMask = new BitMask();
        this.flags = bitMask;
        bitMask.setBit(0);
        this.results = new LinkedList<>();
        this.available = false;
        if (Build.VERSION.SDK_INT >= 18 && hasBleFeature(c)) {
            this.adapter = BluetoothSupport.obtainAdapter();
            if (this.adapter == null) {
                this.flags.setBit(4);
            } else {
                this.available = true;
                if (Build.VERSION.SDK_INT >= 21) {
                    this.strategy = new LollipopScanner();
                } else {
                    this.strategy = new LegacyScanner();
                }
            }
        } else {
            this.flags.setBit(4);
        }
        this.cache = new ResultCache();
        this.listener = listener;
        this.handler = new Handler(looper, this);
    }

    // Only the change from no flags to some flag posts the stop command (what 0, arg1 1). Pending
    // commands and rescans are dropped first, so a start queued earlier cannot run after it.
    // Setting an already set bit, or a second bit, posts nothing.
    public synchronized void setScanFlag(int flag) {
        boolean was = this.flags.isEmpty();
        this.flags.setBit(flag);
        if (was) {
            this.handler.removeMessages(0);
            this.handler.removeMessages(3);
            this.handler.sendMessage(this.handler.obtainMessage(0, 1, 0));
        }
    }

    // Posts the start command (arg1 0) only when clearing leaves the mask empty, e.g. clearing bit
    // 0 after construction on a device with an adapter. Clearing a bit that was not set never
    // posts.
    public synchronized void clearScanFlag(int flag) {
        boolean was = this.flags.isEmpty();
        this.flags.clearBit(flag);
        if (!was && this.flags.isEmpty()) {
            this.handler.removeMessages(0);
            this.handler.removeMessages(3);
            this.handler.sendMessage(this.handler.obtainMessage(0, 0, 0));
        }
    }

    @Override
    public void onEvent(int type, Intent intent) {
        // Only type 3 events are handled, and handleMessage registers for exactly that type. A
        // change to state 12 posts a start (arg1 3), a change to any other state posts a stop
        // (arg1 4), and a repeated state posts nothing.
        if (type == 3) {
            int bstate = WifiIntents.getBluetoothState(intent);
            if (this.state != bstate) {
                this.state = bstate;
                if (this.state == 12) {
                    this.handler.sendMessage(this.handler.obtainMessage(0, 3, 0));
                } else {
                    this.handler.sendMessage(this.handler.obtainMessage(0, 4, 0));
                }
            }
        }
    }

    public boolean isAvailable() {
        return this.available;
    }

    public static boolean hasBleFeature(Context c) {
        return BluetoothSupport.hasBleFeature(c);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // what 0 is a command keyed by arg1, what 1 carries an APInfo from processScanRecord, and
        // what 3 is the rescan timer armed by each strategy's start. what 2 and any other value
        // are ignored.
        switch (msg.what) {
            case 0:
                switch (msg.arg1) {
                    // Scanning was unblocked: listen for Bluetooth state broadcasts, empty the
                    // results and report the empty list before starting.
                    case 0:
                        this.state = -1;
                        WifiBroadcastCenter.EventTypes types = new WifiBroadcastCenter.EventTypes();
                        types.addType(3);
                        WifiBroadcastCenter.getInstance().registerListener(this, types);
                        this.results.clear();
                        this.listener.onResults(new LinkedList(this.results));
                        startScanning();
                        return true;
                    // Scanning was blocked: stop and stop listening for broadcasts. Results are
                    // kept until the next unblock.
                    case 1:
                        stopScanning();
                        WifiBroadcastCenter.getInstance().unregisterListener(this);
                        return true;
                    // Retry after a scan failure; an arg2 of 1 stops the scan before starting it
                    // again.
                    case 2:
                        refreshScan(msg.arg2 != 0);
                        return true;
                    case 3:
                        startScanning();
                        return true;
                    case 4:
                        stopScanning();
                        return true;
                    default:
                        return true;
                }
            case 1:
                // indexOf relies on APInfo equality. A match only pushes its expiry to ten seconds
                // past now and does not notify the listener. A new entry gets the same expiry, is
                // added, and the listener gets a fresh copy.
                int index = this.results.indexOf(msg.obj);
                if (index > -1) {
                    this.results.get(index).killTime = SystemClock.elapsedRealtime() + 10000;
                    return true;
                }
                ((APInfo) msg.obj).killTime = SystemClock.elapsedRealtime() + 10000;
                this.results.add((APInfo) msg.obj);
                this.listener.onResults(new LinkedList(this.results));
                return true;
            case 2:
            default:
                return true;
            case 3:
                if (WifiService.enabled) {
                    LinkLog.logDebug("BLE", "RESCAN");
                }
                // Drops entries whose expiry has passed; e.g. an entry last seen at 100000 ms
                // expires at 110000 and goes on the first rescan after that. The listener is told
                // only if the size changed, then restartScan rearms this timer through the
                // strategy's start.
                int s = this.results.size();
                Iterator<APInfo> it = this.results.iterator();
                while (it.hasNext()) {
                    APInfo result = it.next();
                    if (result.killTime < SystemClock.elapsedRealtime()) {
                        it.remove();
                    }
                }
                if (s != this.results.size()) {
                    this.listener.onResults(new LinkedList(this.results));
                }
                restartScan();
                return true;
        }
    }

    // Checks the flags under the same lock as setScanFlag and clearScanFlag, so a scan never
    // starts while a flag is set; with no strategy it does nothing.
    public final synchronized void startScanning() {
        if (this.flags.isEmpty() && this.strategy != null) {
            this.strategy.start();
        }
    }

    public final void stopScanning() {
        if (this.strategy != null) {
            this.strategy.stop();
        }
    }

    // Stops unconditionally but starts only when no flag is set, so a blocked controller ends up
    // stopped and its rescan timer is not rearmed.
    public final void restartScan() {
        if (this.strategy != null) {
            this.strategy.stop();
        }
        startScanning();
    }

    public final void refreshScan(boolean fromFailure) {
        if (fromFailure) {
            stopScanning();
        }
        startScanning();
    }

    // Runs on the Bluetooth callback thread and only touches the cache and the handler. A record
    // that parses to null is cached too, so it is never parsed again or reported. Any exception
    // from parsing or caching is logged and the record is dropped.
    public final void processScanRecord(String deviceID, byte[] bytes) {
        try {
            ScanRecordKey key = new ScanRecordKey(bytes);
            CachedResult result = this.cache.get(key);
            if (result == null) {
                result = new CachedResult();
                result.info = AdvertiseDataCodec.parseApInfo(bytes);
                this.cache.put(key, result);
            }
            if (result.info != null) {
                if (WifiService.enabled) {
                    LinkLog.logDebug("BLE", "scanResult: " + result.info.mOwnerSSID);
                }
                this.handler.sendMessage(this.handler.obtainMessage(1, result.info));
            }
        } catch (Exception e) {
            if (WifiService.enabled) {
                LinkLog.logWarning("BleWifiScanner", "scanResult ex " + e);
            }
        }
    }

    // Wraps the parse result so a cached null APInfo can be told apart from a cache miss.
    public static class CachedResult {
        public APInfo info;
    }

    public static abstract class ScanStrategy {
        public abstract void start();

        public abstract void stop();
    }

    // Uses the pre-API-21 startLeScan interface. The single callback instance is passed to both
    // start and stop, so stop removes the same registration.
    public class LegacyScanner extends ScanStrategy {
        public BluetoothAdapter.LeScanCallback callback1 = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                GroupController.this.processScanRecord(device.getAddress(), scanRecord);
            }
        };

        @Override
        public void start() {
            // Nothing starts and no rescan is armed while the adapter is off; a successful start
            // arms the rescan for 5 seconds later.
            if (GroupController.this.adapter != null && GroupController.this.adapter.isEnabled()) {
                try {
                    GroupController.this.adapter.startLeScan(this.callback1);
                    GroupController.this.handler.removeMessages(3);
                    GroupController.this.handler.sendEmptyMessageDelayed(3, 5000);
                } catch (Exception e) {
                    LinkLog.logWarning("BLE", "startScan: " + e);
                }
            }
        }

        @Override
        public void stop() {
            if (GroupController.this.adapter != null) {
                try {
                    GroupController.this.adapter.stopLeScan(this.callback1);
                } catch (Exception e) {
                    LinkLog.logWarning("BLE", "stopScan: " + e);
                }
            }
        }
    }

    public class LollipopScanner extends ScanStrategy {
        public ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                // Results without a scan record are skipped.
                if (result.getScanRecord() != null) {
                    GroupController.this.processScanRecord(result.getDevice().getAddress(), result.getScanRecord().getBytes());
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                LinkLog.logWarning("BLE", "onScanFailed: " + errorCode);
                // Every failure schedules a refresh. Code 1 stops and then restarts after one
                // second, code 6 restarts after three seconds without stopping, and any other code
                // restarts after one second.
                if (errorCode == 1) {
                    GroupController.this.handler.sendMessageDelayed(GroupController.this.handler.obtainMessage(0, 2, 1), 1000);
                } else if (errorCode == 6) {
                    GroupController.this.handler.sendMessageDelayed(GroupController.this.handler.obtainMessage(0, 2, 0), 3000);
                } else {
                    GroupController.this.handler.sendMessageDelayed(GroupController.this.handler.obtainMessage(0, 2, 0), 1000);
                }
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);
                for (ScanResult r : results) {
                    GroupController.this.processScanRecord(r.getDevice().getAddress(), r.getScanRecord().getBytes());
                }
            }
        };

        @Override
        public void start() {
            // Registers one filter built with no criteria, using scan mode 2, flushes any batched
            // results to the callback, and arms the rescan for 7 seconds later. If the adapter has
            // no scanner, nothing is started or armed.
            if (GroupController.this.adapter != null && GroupController.this.adapter.isEnabled()) {
                try {
                    ScanFilter.Builder filterBuilder = new ScanFilter.Builder();
                    filterBuilder.build();
                    ScanSettings.Builder settingsBuilder = new ScanSettings.Builder();
                    settingsBuilder.setScanMode(2);
                    BluetoothLeScanner scanner = GroupController.this.adapter.getBluetoothLeScanner();
                    if (scanner != null) {
                        List<ScanFilter> filters = new ArrayList<>();
                        filters.add(filterBuilder.build());
                        scanner.startScan(filters, settingsBuilder.build(), this.callback);
                        scanner.flushPendingScanResults(this.callback);
                        GroupController.this.handler.removeMessages(3);
                        GroupController.this.handler.sendEmptyMessageDelayed(3, 7000);
                    }
                } catch (Exception e) {
                    LinkLog.logWarning("BLE", "startScan: " + e);
                }
            }
        }

        @Override
        public void stop() {
            if (GroupController.this.adapter != null) {
                try {
                    // The scanner is fetched again rather than kept, and a null scanner skips the
                    // stop.
                    BluetoothLeScanner scanner = GroupController.this.adapter.getBluetoothLeScanner();
                    if (scanner != null) {
                        scanner.stopScan(this.callback);
                    }
                } catch (Exception e) {
                    LinkLog.logWarning("BLE", "stopScan : " + e);
                }
            }
        }
    }
}
