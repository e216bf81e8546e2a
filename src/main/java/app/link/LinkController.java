/*
 * Holds the current link state, group id and group state, and keeps one LinkHandler active to
 * match them. updateLinkState acts only on a LinkTask that implements LinkTask.StateSource. IDLE
 * and INIT select the shared idleHandler. Any other state builds a fresh StarNetworkGroup from
 * looper, config, groupId, callback, users and events; it is a host for WIFI_HOST and P2P_HOST.
 * The chosen handler then receives speedLimit as its bandwidth, and process() is called. The
 * public fields config, callback, events and users must be set before a group handler is built,
 * and users before setGroupId.
 */
package app.link;

import android.os.Looper;

import com.jalnevo.xshare.kp.APLinkState;
import com.jalnevo.xshare.kp.APState;

/**
 * Tracks the link and group state and switches the active {@link LinkHandler}.
 */
public class LinkController
{
    /**
     * Inert handler: every callback does nothing, isDone is false and handlePacket reports the
     * packet as not handled.
     */
    public static class NoOpHandler extends LinkHandler
    {
        @Override
        public void onSessionReady(LinkSession session)
        {
        }

        @Override
        public void  onSessionEnd(LinkSession session)
        {
        }

        @Override
        public void process()
        {

        }

        @Override
        public boolean isDone()
        {
            return false;
        }

        @Override
        public boolean handlePacket(Packet packet,LinkSession session)
        {
            return false;
        }

        @Override
        public void onCommand(Packet packet,String param)
        {

        }
    }
    // =========================================================================
    // 核心状态
    // =========================================================================

    public APLinkState linkState = APLinkState.LINK_STATE_INIT;
    /**
     * 0 means no group; updateGroupState reports 0 in that case and resets to 0 on
     * STATE_GROUP_STOPPED.
     */
    public int groupId = 0;
    /**
     * Group id seen by the previous updateGroupState; starts at -1, which differs from the initial
     * groupId of 0.
     */
    public int lastGroupId = -1;
    public APState groupState = APState.STATE_GROUP_STOPPED;
    /**
     * Reset to 0 by every updateLinkState that applies a state; hasNoRetries tests for 0.
     */
    public int retryCount;

    // =========================================================================
    // 关联组件
    // =========================================================================

    public Looper looper;
    public SocketGroup config;
    public int speedLimit;
    public LinkHandler.HandlerCallback callback;
    public LinkEvents events;
    public UserList users;
    public NoOpHandler idleHandler = new NoOpHandler();

    /**
     * Starts as idleHandler, so getBandwidth and setSpeedLimit have a handler to read and write
     * before any state change.
     */
    public LinkHandler handler = idleHandler;

    public LinkController(Looper looper)
    {
        this.looper = looper;
    }

    public int getBandwidth()
    {
        return handler.bandwidth;
    }

    public APLinkState getLinkState()
    {
        return linkState;
    }

    public int getGroupId()
    {
        return groupId;
    }

    public APState getGroupState()
    {
        return groupState;
    }

    /**
     * The limit is stored as well as pushed to the current handler, because updateLinkState copies
     * speedLimit into every handler it switches to.
     */
    public void setSpeedLimit(int speedLimit)
    {
        this.speedLimit = speedLimit;
        this.handler.bandwidth = speedLimit;
    }

    public boolean isIdle()
    {
        APLinkState link = this.linkState;
        return link == APLinkState.LINK_STATE_IDLE;
    }

    public boolean isInit()
    {
        APLinkState link = this.linkState;
        return link == APLinkState.LINK_STATE_INIT;
    }

    public boolean isP2p()
    {
        return isP2pClient() || isP2pHost();
    }

    public boolean isWifiClient()
    {
        APLinkState link = this.linkState;
        return link == APLinkState.LINK_STATE_WIFI_CLIENT;
    }

    public boolean isP2pHost()
    {
        APLinkState link = this.linkState;
        return link == APLinkState.LINK_STATE_P2P_HOST;
    }

    public boolean isP2pClient()
    {
        APLinkState link = this.linkState;
        return link == APLinkState.LINK_STATE_P2P_CLIENT;
    }

    public boolean isWifiHost()
    {
        APLinkState link = this.linkState;
        return link == APLinkState.LINK_STATE_WIFI_HOST;
    }

    public boolean matchesGroup(int groupId) {
        return groupId == this.groupId;
    }

    /**
     * Returns the group id to report, or 0 to suppress a report. Example: groupId 5, lastGroupId
     * -1 and STOPPED returns 5, then sets lastGroupId to 5 and groupId to 0. A repeat call with
     * groupId 5, lastGroupId 5 and an unchanged state returns 0.
     */
    public int updateGroupState(APState state)
    {
        int groupId=0;
        APState old=groupState;
        this.groupState = state;
        groupId = this.groupId;
        if (groupId == 0) {
            groupId = 0;
        }else if (groupId == lastGroupId && old == state) {
            groupId = 0;
        }
        // This records the id before a STOPPED state clears it, so the next call can compare
        // against the stopped group.
        lastGroupId = this.groupId;
        if (state == APState.STATE_GROUP_STOPPED) {
            this.groupId = 0;
        }
        return groupId;
    }

    /**
     * users must be non-null here; the same id also sets the channel value stamped on joining
     * devices.
     */
    public void setGroupId(int groupId)
    {
        this.groupId = groupId;
        this.users.setChannel(groupId);
    }

    /**
     * @return the previous link state
     */
    public APLinkState updateLinkState(LinkTask task)
    {
        APLinkState old_value = this.linkState;
        // Tasks without a state leave the state, handler and retryCount untouched; the current
        // state is returned unchanged.
        if(task instanceof LinkTask.StateSource){
            this.linkState = ((LinkTask.StateSource)task).getLinkState();
        }
        else {
            return old_value;
        }

        if (linkState == APLinkState.LINK_STATE_IDLE ||
                linkState == APLinkState.LINK_STATE_INIT) {
            retryCount = 0;
            this.handler = idleHandler;
        } else {
            {
                retryCount = 0;
                StarNetworkGroup handler;
                boolean host;
                // A new group handler is built for every non-idle transition, even when the state
                // is unchanged; the previous handler is replaced without any call on it here.
                handler = new StarNetworkGroup(looper, config);
                APLinkState linkState = this.linkState;
                // mode takes groupId as it is now; a later setGroupId does not update this
                // handler.
                handler.mode = groupId;
                handler.connectionListener = callback;
                handler.users = users;
                handler.eventListener = events;
                if (linkState != APLinkState.LINK_STATE_WIFI_HOST &&
                        linkState != APLinkState.LINK_STATE_P2P_HOST) {
                    host = false;
                    handler.setHost(host);
                } else {
                    host = true;
                    handler.setHost(host);
                }

                this.handler = handler;
            }
        }

        // This applies on both paths, so the idle handler also carries the current limit; its
        // process() does nothing.
        this.handler.bandwidth = speedLimit;
        this.handler.process();

        return old_value;
    }

    public boolean hasNoRetries()
    {
        return retryCount==0;
    }
}
