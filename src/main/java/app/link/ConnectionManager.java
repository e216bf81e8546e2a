/*
 * Coordinates hotspot, Wi-Fi client and Wi-Fi Direct links from one HandlerThread. Public methods
 * post commands as messages, and onNewCommand either runs each one at once or cancels the running
 * queue so the command waits. executeCommand turns currentCommand into a TaskQueue run by a lazily
 * created TaskRunner, whose per-task and per-queue callbacks return as messages to handleTaskDone
 * and handleTaskGroupDone. Those handlers feed results into the LinkController, which holds link
 * and group state, install the server socket and client sessions in the SocketGroup, and report
 * progress through LinkEvents. Numbered flag slots on the scanner, GroupController and
 * WifiAdvertiser are set and cleared by different message types.
 */
package app.link;

import android.annotation.TargetApi;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import app.core.ApConfig;
import app.core.EnabledState;
import app.core.HotspotEntry;
import app.core.SupportFlags;
import app.core.WifiCallback;
import app.core.WifiService;
import app.hotspot.ApiHotspotStarter;
import app.hotspot.AutoJoinHotspotTask;
import app.hotspot.AutoStartHotspotTask;
import app.hotspot.BuildSocketTask;
import app.hotspot.InitTask;
import app.hotspot.JoinHotspotTask;
import app.hotspot.LeaveHotspotTask;
import app.hotspot.NetworkStateCallback;
import app.hotspot.RestoreTask;
import app.hotspot.ShutdownTask;
import app.hotspot.StartHotspotTask;
import app.hotspot.StartWaiter;
import app.hotspot.StopHotspotTask;
import app.hotspot.WifiDirectStartTask;
import app.hotspot.WifiDirectStopTask;
import app.hotspot.WifiQExitTask;
import ble.advertise.GroupController;
import ble.advertise.WifiAdvertiser;
import com.jalnevo.xshare.kp.APInfo;
import com.jalnevo.xshare.kp.APLinkState;
import com.jalnevo.xshare.kp.APState;
import app.compat.DeviceSupport;
import device.ConnectedDevice;
import device.DeviceRegistry;
import app.wifidirect.P2pClient;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.List;

/**
 * 管理所有Socket请求。
 */
@TargetApi(3)
public class ConnectionManager implements LinkSession.SessionListener, TaskRunner.TaskListener, WifiGroupScanner.ScanListener, GroupWatcher.GroupCallback, StartWaiter.StartCallback, LinkHandler.HandlerCallback, GroupController.ResultListener, SocketServer.ConnectionCallback {
    private static final String TAG = "ConnectionManager";

    /**
     * Message codes dispatched by messageHandler; sendMessageInternal uses the same codes whether
     * it queues the message or handles it inline.
     */
    private static final int MSG_ENABLE_NETWORK = 0;
    private static final int MSG_SOCKET_DISCONNECTED = 1002;
    private static final int MSG_TASK_DONE = 2000;
    private static final int MSG_TASK_GROUP_DONE = 2001;
    private static final int MSG_NEW_COMMAND = 2002;
    private static final int MSG_SOCKET_ADDED = 2007;
    private static final int SET_IS_VISIBLE = 2009;
    private static final int MSG_PRE_BACKGROUND_TASK = 2011;
    private static final int MSG_BACKGROUND_TASK = 2012;
    private static final int MSG_UPDATE_WIFI_STATE = 2013;
    private static final int MSG_UPDATE_HOTSPOT_STATE = 2014;

    public NetworkStateCallback networkCallback;
    public SocketGroup commandQueue;
    public UserList peerRegistry;
    public LinkController stateMachine;
    public GroupWatcher wifiWatcher;
    public HandlerThread workThread;
    public Handler handler;
    public TaskRunner taskThread;
    public SocketServer serverSocket;
    public WifiGroupScanner wifiController;
    public P2pClient packetSender;
    /**
     * Latest accepted command. It can be replaced while an older queue is still running, so
     * handleTaskGroupDone compares it with the finished queue's context.
     */
    public SequencedItem currentCommand;
    /**
     * Set from a successful task's "group_info" result and cleared when the link returns to idle.
     */
    public APInfo groupInfo;
    /**
     * Read and written only inside synchronized(lock) blocks, by the StartWaiter callbacks and
     * cancelPendingTask.
     */
    public StartWaiter pendingTask;
    /**
     * Set once by markShutdown. After that, postCommand skips markShutdown, so a later
     * requestShutdown posts no init command.
     */
    public boolean shutdownRequested;
    public LinkEvents stateNotifier;
    public EnabledState wifiState;
    public GroupController groupController;
    public WifiAdvertiser apController;
    public Object lock = new Object();
    /**
     * wifiOk and hotspotOk are written by the request methods before they post the update messages
     * that read them.
     */
    public SupportFlags requestFlags;
    /**
     * Toggled only by the background messages, so a repeated enter or exit does not acquire or
     * release slot 2 twice.
     */
    public boolean inBackground;

    /**
     * Single dispatcher for every message code. It returns true so the Handler does nothing more,
     * and sendMessageInternal also calls it directly.
     */
    public Handler.Callback messageHandler = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_TASK_GROUP_DONE) {
                handleTaskGroupDone((TaskQueue) msg.obj);
            } else if (msg.what == MSG_TASK_DONE) {
                handleTaskDone((LinkTask) msg.obj);
            } else if (msg.what == MSG_NEW_COMMAND) {
                onNewCommand((SequencedItem) msg.obj);
            } else if (msg.what == MSG_SOCKET_DISCONNECTED) {
                onSocketDisconnected((LinkSession) msg.obj);
            } else if (msg.what == MSG_SOCKET_ADDED) {
                addConnection((LinkSession) msg.obj);
            } else if(msg.what == SET_IS_VISIBLE){
                // With Wi-Fi enabled, scan slot 1 is released and editing begins; otherwise slot 1
                // is acquired.
                if (wifiState.enabled) {
                    HotspotSettings.getInstance().beginEdit(true);
                    wifiController.releaseScan(1);
                } else {
                    wifiController.acquireScan(1);
                }
            }else if(msg.what == MSG_BACKGROUND_TASK){
                if(WifiService.enabled)LinkLog.logDebug("ConnectionManager"," exit background isInBackground "+inBackground);
                // A second exit with no enter in between does nothing, because inBackground is
                // already false.
                if(inBackground){
                    inBackground = false;
                    wifiController.releaseScan(2);
                    groupController.clearScanFlag(2);
                }
            }else if(msg.what == MSG_PRE_BACKGROUND_TASK){
                if(WifiService.enabled)LinkLog.logDebug("ConnectionManager"," enter background isInBackground "+inBackground);
                if(!inBackground) {
                    inBackground = true;
                    wifiController.acquireScan(2);
                    groupController.setScanFlag(2);
                }
            }else if(msg.what == MSG_UPDATE_WIFI_STATE){
                // wifiOk true clears advertiser flag 1 and false sets it; the hotspot branch below
                // does the same for group-controller scan flag 1.
                if(requestFlags.wifiOk){
                    apController.clearFlag(1);
                }else{
                    apController.setFlag(1);
                }
            }else if(msg.what == MSG_UPDATE_HOTSPOT_STATE){
                if(requestFlags.hotspotOk){
                    groupController.clearScanFlag(1);
                }else{
                    groupController.setScanFlag(1);
                }
            }else if(msg.what == MSG_ENABLE_NETWORK){
                // The constructor posts this message so the initial flags are set on the work
                // thread.
                setNetworkActive(true);
            }
            return true;
        }

    };

    /**
     * workThread must be started before getLooper is called, because every component here is built
     * on its looper. The LinkController is wired to the shared LinkEvents, the SocketGroup and the
     * UserList before any message runs.
     */
    public ConnectionManager() {
        Bootstrap.setWifiFactory();
        stateNotifier = new LinkEvents();
        workThread = new HandlerThread("cmth");
        workThread.start();
        commandQueue = new SocketGroup();
        peerRegistry = new UserList();
        wifiWatcher = new GroupWatcher(WifiService.getContext(), this, workThread.getLooper());
        handler = new Handler(workThread.getLooper(), messageHandler);
        wifiController = new WifiGroupScanner(WifiService.getContext(), workThread.getLooper(), this);
        packetSender = new P2pClient(workThread.getLooper());
        stateMachine = new LinkController(workThread.getLooper());
        stateMachine.events = stateNotifier;
        stateMachine.callback = this;
        stateMachine.config = commandQueue;
        stateMachine.users = peerRegistry;
        wifiState = new EnabledState();
        requestFlags = new SupportFlags();
        apController = new WifiAdvertiser(WifiService.getContext(),workThread.getLooper());
        groupController = new GroupController(WifiService.getContext(),this,workThread.getLooper());
        handler.sendEmptyMessage(MSG_ENABLE_NETWORK);
    }

    /**
     * Runs on the work thread once per finished task. It records group info first, tears down
     * sockets after a ShutdownTask, then lets StateSource tasks move the link state and flags.
     * Finally it adopts the sockets and network callback the task produced.
     */
    public final void handleTaskDone(LinkTask task) {
        if(WifiService.enabled){
            LinkLog.logDebug(TAG, "task done :" + task.getName());
        }
        if (task.getStore().isSuccess()) {
            Result result = task.getStore();
            if (result.getData("group_info") != null) {
                groupInfo = (APInfo) result.getData("group_info");
                // Tags the group info with the id of the command that produced it.
                groupInfo.setGroupId(task.getOwnerId());
                task.getOwnerId();
                // Only a group owner pushes its info to the advertiser, clears advertiser flag 0
                // and applies a speed limit from the group type.
                if(groupInfo.mIsGroupOwner){
                    apController.updateInfo(groupInfo);
                    apController.clearFlag(0);
                    stateMachine.setSpeedLimit(groupInfo.mGroupType);
                }
                if(WifiService.enabled){
                    new StringBuilder().append("group type = ").append(groupInfo.mGroupType);
                }
            }
        }
        if (task instanceof ShutdownTask) {
            boolean shutdown = WifiService.enabled;
            wifiWatcher.stopWatching();
            shutdown();
        }
        if (task instanceof LinkTask.StateSource) {
            // updateLinkState returns the previous state, so listeners hear only a real change.
            APLinkState orig = stateMachine.updateLinkState(task);
            if(WifiService.enabled){
                LinkLog.logDebug(TAG, "task state :" + ((LinkTask.StateSource) task).getLinkState());
            }
            if (stateMachine.getLinkState() != orig) {
                stateNotifier.onLinkStateChanged(orig, stateMachine.getLinkState());
            }
            // Three outcomes. Back at init, setNetworkActive(false) acquires slots 0 and 1 and
            // stops broadcast listening. At idle, slot 0 is released, cached references are
            // dropped and advertising is flagged off. On any active link, slot 0 is acquired and a
            // link watcher is started.
            if(stateMachine.isInit()){
                setNetworkActive(false);
            }else if (stateMachine.isIdle()) {
                // Listening is restarted only when leaving init, since setNetworkActive(false)
                // stopped it there.
                if(orig == APLinkState.LINK_STATE_INIT){
                    WifiBroadcastCenter.getInstance().startListening();
                }
                networkCallback = null;
                groupInfo = null;
                wifiController.releaseScan(0);
                groupController.clearScanFlag(0);
                apController.setFlag(0);
                apController.updateInfo(null);
            }else {
                wifiController.acquireScan(0);
                groupController.setScanFlag(0);
                // A host watches event type 5 and a P2P link watches event type 2; a plain Wi-Fi
                // client gets no watcher here.
                if (stateMachine.isWifiHost()) {
                    wifiWatcher.startGroupOwner(task.getOwnerId());
                } else if (stateMachine.isP2p()) {
                    wifiWatcher.startGroupClient(task.getOwnerId());
                }
            }
        }
        if (task.getStore().isSuccess()) {
            Result result2 = task.getStore();
            // The server socket and client session in a result are adopted only while the
            // controller reports no retries.
            if (stateMachine.hasNoRetries()) {
                if (result2.getData("server") != null) {
                    setServerSocket((SocketServer) result2.getData("server"));
                }
                if (result2.getData("client") != null) {
                    addConnection((LinkSession) result2.getData("client"));
                }
            }
            if (result2.getData("network_callback") != null) {
                networkCallback = (NetworkStateCallback) result2.getData("network_callback");
            }
        }
    }

    /**
     * Runs when the runner reports a whole queue as finished. It first releases slot 3, which
     * stopGroupControllers acquires for start and join queues, then decides whether the finished
     * queue or a newer pending command drives the next step.
     */
    public final void handleTaskGroupDone(TaskQueue queue) {
        taskThread.clearTask(queue);
        wifiController.releaseScan(3);
        groupController.clearScanFlag(3);
        if (WifiService.enabled) {
            LinkLog.logDebug(TAG, "handleTaskGroupDone task command " + queue.getContext().priority);
            LinkLog.logDebug(TAG, "handleTaskGroupDone current cmd " + currentCommand.priority);
            LinkLog.logDebug(TAG, "handleTaskGroupDone mConnState " + stateMachine.getLinkState());
        }
        // If currentCommand was replaced while this queue ran, the pending command is dropped,
        // reported or run instead of reporting this queue.
        boolean sameCommandExecuted = currentCommand.equals(queue.getContext());
        if (!sameCommandExecuted) {
            // A pending init command makes no sense once the link has left init. The finished
            // queue's command therefore becomes current again and is reported as usual.
            if (currentCommand.priority == 6) {
                if (!stateMachine.isInit()) {
                    currentCommand = queue.getContext();
                    sameCommandExecuted = true;
                }
            } else if (currentCommand.priority == 5) {
                if (stateMachine.isInit()) {
                    notifyState(APState.STATE_GROUP_STOPPED, 0);
                    return;
                }
            } else if (currentCommand.priority == 4 && (stateMachine.isIdle() || stateMachine.isInit())) {
                SequencedItem.Size size = currentCommand.getSize();
                notifyState(APState.STATE_GROUP_STOPPED, size.height);
                return;
            }
            if (!sameCommandExecuted) {
                executeCommand();
            }
        }
        if (sameCommandExecuted) {
            // When the queue did not complete, a join (priority 1) in state 0 whose queue carries
            // "restart" is retried once. state becomes 1, so a second failure takes the other
            // branch. Any other failure is reported as stopped, or turned into a stop command if a
            // link is still up.
            if (!queue.isCurrentDone()) {
                if (currentCommand.priority != 1 || currentCommand.state != 0 || queue.getExtra("restart") == null) {
                    if (stateMachine.isIdle() || stateMachine.isInit()) {
                        notifyState(APState.STATE_GROUP_STOPPED, queue.getCurrentCount());
                    } else {
                        stopGroupInternal(queue.getLimit(), queue.getCurrentCount());
                    }
                } else {
                    currentCommand.state++;
                    currentCommand.getFrame().setAttempts(0);
                    executeCommand();
                    if (WifiService.enabled) {
                        LinkLog.logWarning(TAG, "rejoin wifi");
                    }
                }
            } else if (currentCommand.priority == 0) {
                notifyState(APState.STATE_GROUP_STARTED, 0);
            } else if (currentCommand.priority == 1) {
                notifyState(APState.STATE_GROUP_JOINED, 0);
            } else if (currentCommand.priority == 4) {
                SequencedItem.Size size2 = currentCommand.getSize();
                notifyState(APState.STATE_GROUP_STOPPED, size2.height);
            } else {
                notifyState(APState.STATE_GROUP_STOPPED, 0);
            }
        }
    }

    /**
     * Validates stop commands, then either runs the command now or cancels the busy runner and
     * leaves it in currentCommand for handleTaskGroupDone.
     */
    public final void onNewCommand(SequencedItem command) {
        if (WifiService.enabled) {
            LinkLog.logDebug(TAG, "handleNewCommand " + command.priority);
        }
        if (command.priority == 4) {
            // Width 0 means "the current group" and is filled in from the controller. A non-zero
            // width must match it, for example width 7 while the group id is 9 is dropped.
            if (command.getSize().width == 0) {
                command.getSize().width = stateMachine.getGroupId();
            } else if (!stateMachine.matchesGroup(command.getSize().width)) {
                if (WifiService.enabled) {
                    LinkLog.logDebug(TAG, "invalid stop cmd : source cmd = " + command.getSize().width + ",currentCmd " + stateMachine.getGroupId());
                }
                return;
            }
            // A stop arriving while a stop or a priority-5 command is current is dropped.
            if (currentCommand != null && (currentCommand.priority == 5 || currentCommand.priority == 4)) {
                if (WifiService.enabled) {
                    LinkLog.logDebug(TAG, "stop cmd is duplicate : " + currentCommand.priority);
                }
                return;
            }
        }
        // With no runner or an idle runner, a command that canRunCommand rejects is dropped
        // silently, with no state notification.
        if (taskThread == null) {
            if (canRunCommand(command)) {
                currentCommand = command;
                executeCommand();
            } else {
                return;
            }
        } else if (taskThread.isIdle()) {
            if (canRunCommand(command)) {
                currentCommand = command;
                executeCommand();
            } else {
                return;
            }
        } else {
            // Every command except init cancels the running queue. The new command then waits as
            // currentCommand until that queue reports done.
            if (command.priority != 6) {
                taskThread.cancelTask();
            }
            currentCommand = command;
            if (WifiService.enabled)
                LinkLog.logDebug(TAG, "handleNewCommand wait ");
        }
        // Start and join first cancel the previous group id, then report starting or joining. Stop
        // and priority 5 report stopping with the size height.
        if (currentCommand.priority == 0) {
            cancelCommand(currentCommand.serialId);
            notifyState(APState.STATE_GROUP_STARTING, 0);
        } else if (currentCommand.priority == 1) {
            cancelCommand(currentCommand.serialId);
            notifyState(APState.STATE_GROUP_JOINING, 0);
        } else if (currentCommand.priority == 4 || currentCommand.priority == 5) {
            SequencedItem.Size size = currentCommand.getSize();
            notifyState(APState.STATE_GROUP_STOPPING, size.height);
        }
    }

    /**
     * Tells listeners that the previous group (when its id is non-zero) was cancelled in favour of
     * commandId, then makes commandId the current group id. A group id of 0 therefore means
     * nothing to cancel.
     */
    public final void cancelCommand(int commandId) {
        if (stateMachine.getGroupId() != 0) {
            stateNotifier.notifyGroupState(stateMachine.getGroupId(), APState.STATE_GROUP_CANCELLED, commandId);
        }
        stateMachine.setGroupId(commandId);
    }

    /**
     * Sessions already finished, or belonging to another group, are ignored.
     */
    public final void onSocketDisconnected(LinkSession session) {
        if (!session.isFinished() && stateMachine.matchesGroup(session.getSessionId())) {
            stateMachine.handler.onSessionEnd(session);
        }
    }

    /**
     * Only sessions of the current group are kept; others are closed and false is returned. If the
     * removed entry is this same object, it is put back without notifying the handler again. A
     * different session with the same info is finished and replaced, and the new one gets the
     * listener and a ready notification.
     */
    public final boolean addConnection(LinkSession session) {
        if (!stateMachine.matchesGroup(session.getSessionId())) {
            session.close();
            return false;
        }
        LinkSession copy = commandQueue.removeConnectionById(session.getInfo());
        if (session == copy) {
            commandQueue.addConnection(session);
            return true;
        }
        if (copy != null) {
            copy.finish();
            if(WifiService.enabled)LinkLog.logDebug(TAG, "addConnection Duplicate :" + session.getInfo());
        }
        commandQueue.addConnection(session);
        session.setListener(this);
        stateMachine.handler.onSessionReady(session);
        return true;
    }

    /**
     * Prepends teardown tasks for the current link state. Init adds InitTask, idle adds nothing,
     * and an active link closes the server and adds ShutdownTask plus a stop task for its role.
     */
    public final void buildTaskActions(TaskQueue targets) {
        if(stateMachine.isInit()){
            targets.addTask(new InitTask());
        }else if(!stateMachine.isIdle()) {
            closeServerSocket();
            commandQueue.startAll();
            ShutdownTask task = new ShutdownTask(new ShutdownTask.Duration() {
                @Override
                public int getMillis() {
                    // ShutdownTask waits 1000 ms when the controller's handler reports done,
                    // otherwise 0 ms.
                    if(stateMachine.handler.isDone())
                    {
                        return 1000;
                    }
                    return 0;
                }
            });
            targets.addTask(task);
            if (stateMachine.isWifiHost()) {
                // The hotspot stop task receives whether peers are connected and whether this is a
                // priority-5 command.
                targets.addTask(new StopHotspotTask((peerRegistry.getUserCount() > 0), currentCommand.priority == 5));
            } else if (stateMachine.isWifiClient()) {
                // A client leaves through the stored network callback when DeviceSupport allows it
                // and a join produced one; otherwise it leaves with LeaveHotspotTask.
                if (DeviceSupport.isSupported() && networkCallback != null) {
                    targets.addTask(new WifiQExitTask(networkCallback));
                } else {
                    targets.addTask(new LeaveHotspotTask());
                }
            } else if (stateMachine.isP2p()) {
                targets.addTask(new WifiDirectStopTask(packetSender));
            }
        }
    }

    /**
     * Builds one queue from currentCommand and dispatches it. Start and join acquire slot 3 before
     * teardown; an unknown priority builds and dispatches nothing.
     */
    public final void executeCommand() {
        TaskQueue queue = new TaskQueue(currentCommand);
        if (currentCommand.priority == 0) {
            stopGroupControllers();
            buildTaskActions(queue);
            ApConfig cfg = (ApConfig) currentCommand.payload;
            // Connection type 2 picks the auto-start task, 1 picks Wi-Fi Direct, and any other
            // value the plain hotspot start.
            if(cfg.getConnectionType() == 2){
                queue.addTask(new AutoStartHotspotTask(packetSender, DeviceRegistry.getInstance().getDeviceId(), (ApConfig) currentCommand.payload, this));
            }else if(cfg.getConnectionType() == 1){
                queue.addTask(new WifiDirectStartTask(packetSender,DeviceRegistry.getInstance().getDeviceId(),(ApConfig) currentCommand.payload));
            }else{
                queue.addTask(new StartHotspotTask(DeviceRegistry.getInstance().getDeviceId(), (ApConfig) currentCommand.payload, this));
            }
            dispatchTask(queue);
        } else if (currentCommand.priority == 1) {
            stopGroupControllers();
            buildTaskActions(queue);
            // Attempts equal to 1 selects the auto-join task; otherwise DeviceSupport chooses the
            // API starter or the plain join. A BuildSocketTask always follows.
            if (currentCommand.getFrame().getAttempts() == 1) {
                queue.addTask(new AutoJoinHotspotTask(packetSender, currentCommand.getFrame()));
            } else if(DeviceSupport.isSupported()){
                queue.addTask(new ApiHotspotStarter(currentCommand.getFrame(),WifiService.getContext()));
            }else{
                queue.addTask(new JoinHotspotTask(currentCommand.getFrame()));
            }
            queue.addTask(new BuildSocketTask(currentCommand.getFrame()));
            dispatchTask(queue);
        } else if (currentCommand.priority == 4) {
            buildTaskActions(queue);
            dispatchTask(queue);
        } else if (currentCommand.priority == 6) {
            queue.addTask(new InitTask());
            dispatchTask(queue);
        } else if (currentCommand.priority == 5) {
            buildTaskActions(queue);
            queue.addTask(new RestoreTask());
            dispatchTask(queue);
        }
    }

    public final void stopGroupControllers(){
        wifiController.acquireScan(3);
        groupController.setScanFlag(3);
    }

    /**
     * Init runs only from init, priority 5 only away from init, and stop only while a link is
     * active. Any other priority always runs; for example a stop while idle returns false.
     */
    public final boolean canRunCommand(SequencedItem cmd) {
        if (cmd.priority == 6) {
            return stateMachine.isInit();
        }
        if (cmd.priority == 5) {
            return !stateMachine.isInit();
        }
        if (cmd.priority != 4 || (!stateMachine.isIdle() && !stateMachine.isInit())) {
            return true;
        }
        return false;
    }

    /**
     * updateGroupState returns the group id to report, and 0 means there is no listener
     * notification.
     */
    public final void notifyState(APState state, int error) {
        int id = stateMachine.updateGroupState(state);
        if (id != 0) {
            stateNotifier.notifyGroupState(id, state, error);
        }
    }

    public final void closeServerSocket() {
        if (serverSocket != null) {
            serverSocket.close();
            serverSocket = null;
        }
    }

    /**
     * listen(this) routes accepted channels to onChannelAccepted and closure to onServerClosed.
     */
    public final void setServerSocket(SocketServer serverSocket) {
        this.serverSocket = serverSocket;
        serverSocket.listen(this);
    }

    @Override
    public void onStartRequested(StartWaiter task) {
        // The waiter is remembered so cancelPendingTask can signal it by request code.
        synchronized (lock) {
            pendingTask = task;
        }
        stateNotifier.notifyDisconnected(task.requestCode);
    }

    @Override
    public void onStartFinished(StartWaiter task) {
        synchronized (lock) {
            // The field is cleared only for the matching request code, so an older waiter
            // finishing does not discard a newer one.
            if (pendingTask != null && task.requestCode == pendingTask.requestCode) {
                pendingTask = null;
            }
        }
        stateNotifier.notifyStateChanged(task.requestCode, task.succeeded);
    }

    /**
     * The runner is created and started on first use and reused for every later queue.
     */
    public final void dispatchTask(TaskQueue targets) {
        if (taskThread == null) {
            taskThread = new TaskRunner(this);
            taskThread.start();
        }
        taskThread.submitTask(targets);
    }

    @Override
    public void onTaskWaiting(TaskQueue targets) {
        // Runner callbacks go through postMessage, so handling runs on the work thread.
        postMessage(MSG_TASK_GROUP_DONE, targets);
    }

    @Override
    public void onJobFinished(LinkTask task) {
        postMessage(MSG_TASK_DONE, task);
    }

    @Override
    public void onScanResults(List<APInfo> results) {
        stateNotifier.notifyApFound(results);
    }

    @Override
    public void onP2pDisconnected(int reason) {
        // reason is the role id that GroupWatcher recorded; a stop with reason code 9 is issued
        // only if it still names the current group.
        if (stateMachine.matchesGroup(reason)) {
            if(WifiService.enabled){
                LinkLog.logDebug(TAG, "p2p disconnect");
            }
            stopGroupInternal(reason, 9);
        }
    }

    @Override
    public void onLinkLost(int reason) {
        // Same check as above, stopping with reason code 3.
        if (stateMachine.matchesGroup(reason)) {
            stopGroupInternal(reason, 3);
        }
    }

    @Override
    public void onResults(List<APInfo> results) {
        stateNotifier.notifyApList(results);
    }

    @Override
    public void onComplete() {
        // Refreshes the cached group type with the controller's bandwidth.
        if (groupInfo != null) {
            groupInfo.mGroupType = stateMachine.getBandwidth();
        }
    }

    @Override
    public void onUserAdded(ConnectedDevice user) {
    }

    @Override
    public void onChannelAccepted(SocketChannel channel, int port) {
        if(WifiService.enabled){
            LinkLog.logDebug(TAG, "new socket incoming");
        }
        // The session is tagged with the accepting port. It is handed to the work thread, where
        // addConnection checks its group, and is closed if attaching the TCP driver throws.
        LinkSession socketAdapter = new LinkSession(port);
        try {
            socketAdapter.setDriver(new TcpSocketConnection(channel, 0));
            if(WifiService.enabled){
                LinkLog.logDebug(TAG, "new socket " + socketAdapter.getInfo());
            }
            postMessage(MSG_SOCKET_ADDED, socketAdapter);
        } catch (IOException e) {
            if(WifiService.enabled){
                LinkLog.logDebug(TAG, "new socket error " + e);
            }
            socketAdapter.close();
        }
    }

    @Override
    public void onPacket(Packet packet, LinkSession adapter) {
        // Packets from sessions of another group are dropped.
        if (!stateMachine.matchesGroup(adapter.getSessionId())) {
            return;
        }
        if(WifiService.enabled)LinkLog.logDebug(TAG,"has packet "+packet.getCommand());
        stateMachine.handler.handlePacket(packet, adapter);
    }

    @Override
    public void onFinished(LinkSession adapter) {
        // The session is removed at once, and the disconnect logic then runs on the work thread.
        commandQueue.removeConnection(adapter);
        postMessage(MSG_SOCKET_DISCONNECTED, adapter);
        if(WifiService.enabled){
            LinkLog.logDebug(TAG,"socket disconnect "+adapter.getInfo());
        }
    }

    @Override
    public void onServerClosed(int reason) {
        // Server closure becomes a stop with reason code 2.
        stopGroupInternal(reason, 2);
    }

    @Override
    public void onProgress(int key, int cur) {
        stopGroupInternal(key, cur);
    }

    /**
     * 关闭Controller
     */
    public final void shutdown() {
        if(WifiService.enabled)LinkLog.logDebug(TAG, "shutdown");
        closeServerSocket();
        commandQueue.closeAll();
        // Sockets are closed before the device IP is cleared to an empty string.
        DeviceRegistry.getInstance().setIpAddress("");
    }

    /**
     * 启动wifi热点
     * @param config 热点配置
     */
    public SequencedItem createStartCommand(ApConfig config) {
        SequencedItem command = new SequencedItem(0);
        // A null config falls back to a default ApConfig.
        command.payload = config != null ? config : new ApConfig();
        return command;
    }

    /**
     * 连接wifi热点
     */
    public SequencedItem createJoinCommand(HotspotEntry e) {
        SequencedItem command = new SequencedItem(1);
        command.payload = e;
        return command;
    }

    /**
     * 关闭wifi热点
     */
    public void stopGroup(int limit) {
        stopGroupInternal(limit, 0);
    }

    /**
     * The stop is posted rather than run, so onNewCommand validates it on the work thread against
     * the current group.
     */
    public final void stopGroupInternal(int limit, int reason) {
        if(WifiService.enabled)
            LinkLog.logStackTrace(TAG, "stopGroup,reason-" + reason);
        SequencedItem command = new SequencedItem(4);
        command.payload = new SequencedItem.Size(limit, reason);
        postMessage(MSG_NEW_COMMAND, command);
    }

    /**
     * 关闭wifi热点
     */
    public void requestShutdown() {
        markShutdown(true);
    }

    /**
     * With sendCommand true, the first call posts an init command; later calls change nothing.
     * postCommand passes false, so after any posted command requestShutdown posts nothing.
     */
    public final synchronized void markShutdown(boolean sendCommand) {
        if (!shutdownRequested) {
            if (sendCommand) {
                postMessage(MSG_NEW_COMMAND, new SequencedItem(6));
            }
            shutdownRequested = true;
        }
    }

    public void postCommand(SequencedItem command) {
        if (!shutdownRequested) {
            markShutdown(false);
        }
        postMessage(MSG_NEW_COMMAND, command);
    }

    public void sendPacket(int command, byte[] payload, String deviceName) {
        // An unknown device name sends nothing; the packet is built with type 3.
        ConnectedDevice target = peerRegistry.findUserByName(deviceName);
        if (target != null) {
            stateMachine.handler.onCommand(new Packet(3, command, payload), target.getIpAddress());
        }
    }

    public void cancelPendingTask(int requestCode) {
        synchronized (lock) {
            // Only the waiter with the matching request code is signalled.
            if (pendingTask != null && requestCode == pendingTask.requestCode) {
                pendingTask.signalReady();
            }
        }
    }

    public final void postMessage(int what, Object obj) {
        sendMessageInternal(what, 0, obj);
    }

    public final void sendMessageInternal(int what, int arg1, Object obj) {
        // Off the work thread the message is queued. On it, the message is handled before this
        // method returns, ahead of anything already queued.
        if (Thread.currentThread() != workThread) {
            handler.sendMessage(handler.obtainMessage(what, arg1, 0, obj));
            return;
        }
        // already on the work thread: handle synchronously
        Message msg = new Message();
        msg.what = what;
        msg.obj = obj;
        msg.arg1 = arg1;
        messageHandler.handleMessage(msg);
    }

    public void addStateListener(WifiCallback listener) {
        stateNotifier.addListener(listener);
    }

    public void removeStateListener(WifiCallback listener) {
        stateNotifier.removeListener(listener);
    }

    public ConnectedDevice getPeerById(String id) {
        return peerRegistry.findUserById(id);
    }

    public ConnectedDevice getPeerByName(String name) {
        return peerRegistry.findUserByName(name);
    }

    public List<ConnectedDevice> getAllPeers() {
        return peerRegistry.getUsers();
    }

    public int getPeerCount() {
        return peerRegistry.getUserCount();
    }

    public void disableHotspotRequest(){
        if(groupController.isAvailable()){
            requestFlags.hotspotOk = false;
            postMessage(MSG_UPDATE_HOTSPOT_STATE,null);
        }
    }

    public void enableWifiRequest(){
        if(apController.isReady()){
            requestFlags.wifiOk = true;
            postMessage(MSG_UPDATE_WIFI_STATE,null);
        }
    }

    public void enableHotspotRequest(){
        if(groupController.isAvailable()) {
            requestFlags.hotspotOk = true;
            postMessage(MSG_UPDATE_HOTSPOT_STATE, null);
        }
    }

    public void scheduleEnterBackground(){
        // Pending enter and exit messages are removed first, so only the newest request counts.
        // Entering takes effect after 5000 ms; an exit within that time cancels it, leaving the
        // state unchanged.
        handler.removeMessages(MSG_PRE_BACKGROUND_TASK);
        handler.removeMessages(MSG_BACKGROUND_TASK);
        handler.sendEmptyMessageDelayed(MSG_PRE_BACKGROUND_TASK,5000);
    }

    public void scheduleExitBackground(){
        handler.removeMessages(MSG_PRE_BACKGROUND_TASK);
        handler.removeMessages(MSG_BACKGROUND_TASK);
        handler.sendEmptyMessage(MSG_BACKGROUND_TASK);
    }

    /**
     * true acquires slot 1 and sets flag 1 on the scanner, group controller and advertiser. false
     * acquires slots 0 and 1, sets advertiser flag 0 and stops broadcast listening.
     */
    public final void setNetworkActive(boolean active) {
        if(active){
            wifiController.acquireScan(1);
            groupController.setScanFlag(1);
            apController.setFlag(1);
        }else{
            wifiController.acquireScan(1);
            wifiController.acquireScan(0);
            groupController.setScanFlag(1);
            groupController.setScanFlag(0);
            apController.setFlag(0);
            WifiBroadcastCenter.getInstance().stopListening();
        }
    }
}
