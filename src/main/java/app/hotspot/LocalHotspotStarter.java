/*
 * Starts a local hotspot through HtService and waits, on the calling thread, for the service's
 * result broadcast on action XD_localhost_action. startGroup schedules a 30 s timeout and a
 * START_AP command, then runs a CommandQueue loop until a callback, timeout, give-up or cancel
 * ends it. The receiver stores the result extras and enqueues CALL_BACK; cancel replaces the
 * queue's current command with IDLE, which ends the loop.
 */
package app.hotspot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.jalnevo.xshare.svc.HtService;

import app.core.ApConfig;
import app.core.WifiService;
import app.link.LinkLog;

public class LocalHotspotStarter extends HotspotStarter {

    public CommandQueue commandQueue = new CommandQueue();
    public int errorCode;
    public String ssid, password;

    public BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a zero xd_error records ssid and password, so an error broadcast leaves ssid
            // null and the call ends as failure.
            errorCode = intent.getIntExtra("xd_error", 0);
            if (errorCode == 0) {
                ssid = intent.getStringExtra("xd_ssid");
                password = intent.getStringExtra("xd_pwd");
            }
            commandQueue.enqueueType(CommandQueue.CALL_BACK);
        }
    };


    @Override
    public StartResult startGroup(int index, String ssid, String pwd, int frequency) {
        if (WifiService.enabled) {
            LinkLog.logDebug("LocalHotspotStarter", "starting group");
        }
        StartResult result = new StartResult();
        // After cancel the queue keeps returning IDLE, so a cancelled starter returns 3 here
        // before using it.
        if (cancelled) {
            result.setError(3);
            return result;
        }
        // Clear results of an earlier call so only this call's broadcast can make it succeed.
        this.ssid = null;
        this.password = null;
        commandQueue.enqueueDelayed(CommandQueue.WAIT_TIMEOUT, 30 * 1000);
        commandQueue.enqueueType(CommandQueue.START_AP);
        IntentFilter filter = new IntentFilter();
        filter.addAction("XD_localhost_action");
        if (Build.VERSION.SDK_INT >= 33) {
            WifiService.getContext().registerReceiver(resultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            WifiService.getContext().registerReceiver(resultReceiver, filter);
        }
        int startCount = 0;
        CommandQueue.Command command;
        cmdloop:
        while ((command = commandQueue.next()).type != CommandQueue.IDLE) {
            switch (command.type) {
                case CommandQueue.START_AP:
                    // At most 3 START_AP commands start the service; a fourth, or one after
                    // cancel, ends the loop. Each start drops any pending RETRY_START and
                    // schedules a new one after 3000 ms.
                    if (startCount < 3) {
                        startCount++;
                        if (!cancelled) {
                            commandQueue.removeType(CommandQueue.RETRY_START);
                            HtService.startHotspotService();
                            commandQueue.enqueueDelayed(CommandQueue.RETRY_START, 3000);
                            break;
                        }
                    }
                    break cmdloop;
                case CommandQueue.WAIT_TIMEOUT:
                    if (WifiService.enabled) {
                        LinkLog.logDebug("LocalHotspotStarter", "local hotspot group time out");
                    }
                    break cmdloop;
                case CommandQueue.START_AFTER_UPDATE:
                    commandQueue.enqueueType(CommandQueue.START_AP);
                    break;
                // Restarts the service and reschedules itself every 1000 ms until the callback,
                // the timeout or cancel ends the loop.
                case CommandQueue.RETRY_START:
                    HtService.startHotspotService();
                    commandQueue.enqueueDelayed(CommandQueue.RETRY_START, 1000);
                    break;
                case CommandQueue.CALL_BACK:
                    break cmdloop;
            }
        }
        WifiService.getContext().unregisterReceiver(resultReceiver);
        // ssid is the success test: when null the service is stopped and the result is 3 if
        // cancelled, otherwise 2.
        if (this.ssid == null) {
            HtService.stopHotspotService();
            if (cancelled) {
                result.setError(3);
            } else {
                result.setError(2);
            }
        } else {
            result.setSuccess();
            result.flags = 0;
            result.ssid = this.ssid;
            result.password = this.password;
        }
        // Dropping leftover RETRY_START and WAIT_TIMEOUT commands keeps them out of the next
        // call's loop.
        commandQueue.clear();
        return result;
    }

    @Override
    public void cancel() {
        super.cancel();
        commandQueue.replaceCurrent(CommandQueue.IDLE, 0, null);
    }

    @Override
    public String getSsid(String sub, int priority, int lowestBand, ApConfig baseCfg) {
        return "";
    }
}
