/*
 * Runs one star-shaped group of linked devices, acting as host or as a member depending on host.
 * Packets arrive in handlePacket, are parsed through StarMessages and passed to the handler's
 * looper by dispatchMessage, where messageCallback calls the matching handle method; this keeps
 * changes to users and the listener calls on one thread. Members talk only to the host. They log
 * in, receive the user list and send data packets that the host relays, while the host announces
 * joins and departures to the other members.
 */
package app.link;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import app.core.WifiService;

import java.util.List;

import org.json.JSONException;

import device.ConnectedDevice;
import device.DeviceRegistry;

public class StarNetworkGroup extends LinkHandler {
    public Handler handler;

    public StarNetworkGroup(Looper looper, SocketGroup sockets) {
        // messageCallback is already set here, because instance field initializers run before the
        // constructor body even though the field is declared below.
        handler = new Handler(looper, messageCallback);
        this.socketGroup = sockets;
    }

    public LinkEvents eventListener;
    public String hostIp;
    public UserList users;
    public SocketGroup socketGroup;
    public HandlerCallback connectionListener;
    public boolean host;

    public Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // arg1 carries the session id given to dispatchMessage; a message whose id differs
            // from mode is consumed without effect.
            if (msg.arg1 != mode)
                return true;
            switch (msg.what) {
                // Internal codes map to protocol commands: 1000 from 1, 1001 from 2, 1004 from 4,
                // 1003 from 5, 1005 from 6.
                case 1000:
                    dispatchLogin(StarNetworkGroup.this, (StarMessages.LoginMessage)msg.obj);
                    break;
                case 1001:
                    dispatchLoginResponse(StarNetworkGroup.this, (StarMessages.LoginResponse)msg.obj);
                    break;
                case 1004:
                    dispatchLogout(StarNetworkGroup.this, (String) msg.obj);
                    break;
                case 1003:
                    dispatchUserAdd(StarNetworkGroup.this, (ConnectedDevice) msg.obj);
                    break;
                case 1005:
                    dispatchUserRemove(StarNetworkGroup.this, (String)msg.obj);
                    break;
            }
            return true;
        }
    };

    public static void dispatchLogin(StarNetworkGroup group, StarMessages.LoginMessage obj) {
        group.handleLogin(obj);
    }

    public static void dispatchLoginResponse(StarNetworkGroup group, StarMessages.LoginResponse obj) {
        group.handleLoginResponse(obj);
    }

    public static void dispatchLogout(StarNetworkGroup group, String obj) {
        group.handleLogout(obj);
    }

    public static void dispatchUserAdd(StarNetworkGroup group, ConnectedDevice obj) {
        group.handleUserAdd(obj);
    }

    public static void dispatchUserRemove(StarNetworkGroup group, String obj) {
        group.handleUserRemove(obj);
    }

    @Override
    public void onSessionReady(LinkSession session) {
        if (WifiService.enabled) {
            LinkLog.logDebug("StarNetworkGroup", "addConnection before remove");
            users.dumpUsers();
        }
        // A user already listed under this session's address is dropped and reported before the
        // new session proceeds; on the host the other members are also told of the removal.
        ConnectedDevice partnerUser = users.removeUser(users.findUserByIp(session.getInfo()));
        if (partnerUser != null) {
            if (WifiService.enabled) {
                LinkLog.logDebug("StarNetworkGroup", "addConnection Duplicate user :" + partnerUser.getProfile().getDisplayName());
                users.dumpUsers();
            }
            eventListener.notifyUserUpdated(partnerUser);
            broadcastUserRemove(partnerUser);
        }
        // A member's only connection is to the host, so the session's address becomes hostIp and
        // the login is sent there.
        if (!host) {
            hostIp = session.getInfo();
            if (WifiService.enabled)
                LinkLog.logDebug("StarNetworkGroup", "host ip " + session.getInfo());
            sendLoginToHost();
        }
    }

    public final void sendLoginToHost() {
        Packet packet = StarMessages.buildLoginMessage(hostIp);
        socketGroup.send(packet, hostIp);
    }

    @Override
    public void process() {
    }

    @Override
    public boolean isDone() {
        // With no users, nothing is sent and false is returned.
        if (users.getUserCount() == 0)
            return false;
        try {
            Packet pkt = StarMessages.buildLogoutMessage();
            if (host) {
                // The host clears the address and sends the logout to every session; a member
                // sends only to the host, which forwards it to the others.
                pkt.setIp(null);
                socketGroup.send(pkt, null);
            } else {
                socketGroup.send(pkt, hostIp);
            }
        } catch (Exception ignored) {

        }
        // Taken before clearUsers so the listener is told which users went away.
        List<ConnectedDevice> oldUsers = users.getUsers();
        if (WifiService.enabled) {
            LinkLog.logDebug("StarNetworkGroup", "exitGroup before clear user count " + oldUsers.size());
        }
        users.clearUsers();
        if (WifiService.enabled) {
            LinkLog.logDebug("StarNetworkGroup", "exitGroup after clear user count" + users.getUserCount());
            users.dumpUsers();
        }
        eventListener.notifyUsersUpdated(oldUsers);
        return true;
    }

    @Override
    public boolean handlePacket(Packet packet, LinkSession session) {
        boolean needReconnection = false;
        // The session address is taken as the sender's address, and a login reporting a different
        // address is overwritten with it below.
        String ip = session.getInfo();
        int sessionId = session.getSessionId();
        try {
            if (packet.getCommand() == 1) {
                StarMessages.LoginMessage loginMessage = StarMessages.parseLoginMessage(packet);
                if (!ip.equals(loginMessage.user.getIpAddress())) {
                    loginMessage.user.setIpAddress(ip);
                }
                // connectionListener runs on the receiving thread, before the login is queued for
                // the handler thread.
                connectionListener.onUserAdded(loginMessage.user);
                dispatchMessage(1000, sessionId, loginMessage);
            } else if (packet.getCommand() == 4) {
                String userName = StarMessages.parseString(packet);
                dispatchMessage(1004, sessionId, userName);
                // The host forwards a member's logout to all other members so they drop that user
                // too.
                if (host) {
                    socketGroup.sendExcept(packet, ip);
                }
            } else if (packet.getCommand() == 2) {
                StarMessages.LoginResponse response = StarMessages.parseLoginResponse(packet);
                dispatchMessage(1001, sessionId, response);
            } else if (packet.getCommand() == 3) {
                // Command 3 carries data. On the host, a non-zero ip is a target address; if it is
                // not this device, the packet is stamped with the sender's address and forwarded,
                // so the target learns who sent it.
                if (host && packet.getIp() != 0 && !isLocalUser(packet.getHostIp())) {
                    // The host relays packets addressed to another member, tagging them with the sender's ip
                    String partnerIp = packet.getHostIp();
                    packet.setIp(ip);
                    socketGroup.send(packet, partnerIp);
                    return true;
                } else {
                    if (packet.getCommand() == 3) {
                        // On a receiver, a non-zero ip is the original sender stamped by the
                        // host's relay; it replaces the session address, which would be the
                        // host's.
                        if (packet.getIp() != 0) {
                            ip = packet.getHostIp();
                        }
                        // Codes -1, -3 and -4 go to sendMessage with the sender's device id, and
                        // only for a known user; -2 carries a command string; codes above 100 are
                        // app messages; any other code, for example 0 or 50, is ignored.
                        if (packet.getCode() != -1 && packet.getCode() != -3 && packet.getCode() != -4) {
                            if (packet.getCode() == -2) {
                                eventListener.sendCommand(StarMessages.parseString(packet));
                            } else if (packet.getCode() > 100) {
                                eventListener.notifyMessage(packet.getCode(), packet.getBody(), ip);
                            }
                        } else {
                            ConnectedDevice user = users.findUserByIp(ip);
                            if (user != null) {
                                eventListener.sendMessage(packet.getCode(), packet.getBody(), user.getDeviceId());
                            }
                        }
                    }
                }
            } else if (packet.getCommand() == 5) {
                ConnectedDevice user = StarMessages.parseUser(packet);
                dispatchMessage(1003, sessionId, user);
            } else if (packet.getCommand() == 6) {
                String userName = StarMessages.parseString(packet);
                dispatchMessage(1005, sessionId, userName);
            }
        } catch (Exception e) {

        }
        // Always false here. Any exception from parsing or from a listener ends handling of this
        // packet without reaching the caller.
        return needReconnection;
    }

    public final boolean isLocalUser(String ip) {
        if (ip != null)
            return ip.equals(DeviceRegistry.getInstance().getIpAddress());
        return false;
    }

    @Override
    public void onSessionEnd(LinkSession session) {
        if (WifiService.enabled) {
            LinkLog.logDebug("StarNetworkGroup", "handleDisconnect user count before remove :" + users.getUserCount());
            users.dumpUsers();
        }
        // Only a known user's departure is reported; the host then tells the remaining members,
        // while a member hands the session's result to connectionListener.
        ConnectedDevice exitUser = users.removeUser(users.findUserByIp(session.getInfo()));
        if (WifiService.enabled) {
            LinkLog.logDebug("StarNetworkGroup", "handleDisconnect user count after remove :" + users.getUserCount());
            users.dumpUsers();
        }
        if (exitUser != null) {
            eventListener.notifyUserUpdated(exitUser);
            if (host) {
                broadcastUserRemove(exitUser);
            } else {
                connectionListener.onProgress(session.getSessionId(), session.result);
            }
        }
    }

    @Override
    public void onCommand(Packet packet, String ip) {
        // A member reaches other members only through the host, so everything goes there. A target
        // other than the host is written into the packet's ip, so the host relays it in
        // handlePacket's command 3 branch.
        if (!host) {
            if (!TextUtils.equals(hostIp, ip))
                packet.setIp(ip);
            socketGroup.send(packet, hostIp);
        } else {
            socketGroup.send(packet, ip);
        }
    }

    public final void handleUserAdd(ConnectedDevice user) {
        // Announcements of this device itself are ignored.
        if (user.equals(DeviceRegistry.getInstance())) {
            return;
        }
        // Removing before adding replaces a stale entry for the same user instead of listing it
        // twice.
        ConnectedDevice duser = users.removeUser(user);
        if (duser != null) {
            eventListener.notifyUserUpdated(user);
        }
        users.addUser(user);
        eventListener.notifyUserConnected(user);
    }

    public final void handleUserRemove(String jstr) {
        // A user-remove body is a device id, looked up through findUserByName.
        ConnectedDevice user = users.findUserByName(jstr);
        if (user != null) {
            users.removeUser(user);
            eventListener.notifyUserUpdated(user);
        }
    }

    public final void broadcastUserList(String targetIp, List<ConnectedDevice> allUsers) {
        try {
            // targetIp goes into toIp, so the new member learns its own address as the host sees
            // it; bandwidth goes into gType.
            Packet pkt = StarMessages.buildLoginResponse(allUsers, targetIp, bandwidth);
            socketGroup.send(pkt, targetIp);
        } catch (JSONException e) {

        }
    }

    public final void broadcastUserAdd(ConnectedDevice user) {
        // Only the host announces, and only while it has sessions; the user's own session is
        // skipped.
        if (host && socketGroup.connectionCount() > 0) {
            Packet pkt = StarMessages.buildUserAdd(user);
            socketGroup.sendExcept(pkt, user.getIpAddress());
        }
    }

    public final void broadcastUserRemove(ConnectedDevice user) {
        if (host && socketGroup.connectionCount() > 0) {
            Packet pkt = StarMessages.buildUserRemove(user);
            socketGroup.sendExcept(pkt, user.getIpAddress());
        }
    }

    public final void dispatchMessage(int what, int sessionId, Object obj) {
        // On the handler thread the callback runs at once, so the change is visible before this
        // method returns; from any other thread the message is queued. In both cases arg1 holds
        // the session id that messageCallback checks.
        Thread currentThread = Thread.currentThread();
        Thread handlerThread = handler.getLooper().getThread();
        if (currentThread != handlerThread) {
            handler.sendMessage(handler.obtainMessage(what, sessionId, 0, obj));
        } else {
            Message msg = new Message();
            msg.what = what;
            msg.obj = obj;
            msg.arg1 = sessionId;
            messageCallback.handleMessage(msg);
        }
    }

    public final void handleLogin(StarMessages.LoginMessage loginMessage) {
        if (WifiService.enabled)
            LinkLog.logDebug("StarNetworkGroup", "handleLogin host " + loginMessage.hostIp);
        DeviceRegistry.getInstance().setIpAddress(loginMessage.hostIp);

        if (WifiService.enabled) {
            LinkLog.logDebug("StarNetworkGroup", "handleLogin user count before remove :" + users.getUserCount());
            users.dumpUsers();
        }
        // A known user logging in again has its old session closed and removed. Its address is set
        // to the new one before broadcastUserRemove, so sendExcept skips the new connection.
        ConnectedDevice duser = users.removeUser(loginMessage.user);
        if (duser != null) {
            if (WifiService.enabled) {
                LinkLog.logDebug("StarNetworkGroup", "handleLogin user count after remove :" + users.getUserCount());
                users.dumpUsers();
            }
            eventListener.notifyUserUpdated(duser);
            LinkSession session = socketGroup.removeConnectionById(duser.getIpAddress());
            if(session != null)
                session.close();

            duser.setIpAddress(loginMessage.user.getIpAddress());
            broadcastUserRemove(duser);
        }
        // The list sent to the newcomer holds this device first, then the existing users; it
        // leaves out the newcomer because it is taken before addUser.
        List<ConnectedDevice> allUsers = users.getUsers();
        allUsers.add(0, DeviceRegistry.getInstance());
        users.addUser(loginMessage.user);
        if (WifiService.enabled) {
            LinkLog.logDebug("StarNetworkGroup", "handleLogin user count after add :" + users.getUserCount());
            users.dumpUsers();
        }
        // The newcomer gets the list first, then local listeners are told, then the other members
        // hear of the join.
        broadcastUserList(loginMessage.user.getIpAddress(), allUsers);
        eventListener.notifyUserConnected(loginMessage.user);
        broadcastUserAdd(loginMessage.user);
    }

    public final void handleLoginResponse(StarMessages.LoginResponse response) {
        if (WifiService.enabled)
            LinkLog.logDebug("StarNetworkGroup", "handleLoginResponse toIp " + response.toIp);
        // toIp is this device's address as the host sees it.
        DeviceRegistry.getInstance().setIpAddress(response.toIp);
        bandwidth = response.groupType;
        connectionListener.onComplete();
        // The host's list replaces the local one completely; this device is skipped, and the entry
        // whose address equals hostIp is marked as host.
        users.clearUsers();
        for (ConnectedDevice user : response.users) {
            if (user.equals(DeviceRegistry.getInstance())) {
                continue;
            }
            user.setHost(TextUtils.equals(hostIp, user.getIpAddress()));
            users.addUser(user);
            eventListener.notifyUserConnected(user);
        }
        if (WifiService.enabled) {
            LinkLog.logDebug("StarNetworkGroup", "handleLoginResponse " + users.getUserCount());
            users.dumpUsers();
        }
    }

    /**
     * ip is the body of a logout packet, which buildLogoutMessage fills with the device id.
     */
    public final void handleLogout(String ip) {
        if (WifiService.enabled)
            LinkLog.logDebug("StarNetworkGroup", "logout " + ip);
        if (host) {
            if (WifiService.enabled) {
                LinkLog.logDebug("StarNetworkGroup", "handleLogout user count before remove :" + users.getUserCount());
                users.dumpUsers();
            }
            // The host removes the user, closes and forgets its session, and tells the other
            // members.
            ConnectedDevice user = users.removeUserById(ip);
            if (user != null) {
                if (WifiService.enabled) {
                    LinkLog.logDebug("StarNetworkGroup", "handleLogout user count after remove :" + users.getUserCount());
                    users.dumpUsers();
                }
                eventListener.notifyUserUpdated(user);
                LinkSession session = socketGroup.removeConnectionById(user.getIpAddress());
                if (session != null) {
                    session.close();
                }
                broadcastUserRemove(user);
                if (WifiService.enabled)
                    LinkLog.logDebug("StarNetworkGroup", "logout user remove");
            }
        } else {
            ConnectedDevice user = users.findUserByName(ip);
            if (user != null) {
                if (WifiService.enabled) {
                    LinkLog.logDebug("StarNetworkGroup", "host ip " + hostIp);
                    LinkLog.logDebug("StarNetworkGroup", "logout ip " + user.getIpAddress());
                }
                users.removeUser(user);
                eventListener.notifyUserUpdated(user);

                // When the leaving user is the host, connectionListener.onProgress is called with
                // mode and 0.
                if (!host && hostIp.equals(user.getIpAddress())) {
                    if (WifiService.enabled)
                        LinkLog.logDebug("StarNetworkGroup", "host logout");
                    connectionListener.onProgress(mode, 0);
                } else {
                    if (WifiService.enabled)
                        LinkLog.logDebug("StarNetworkGroup", "client logout");
                }
            }
        }
    }

    public void setHost(boolean isHost) {
        this.host = isHost;
    }
}
