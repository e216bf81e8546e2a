/*
 * Keeps the open link sessions, matched by the peer address that getInfo returns, and routes
 * packets to one session, to all of them, or to all but one. The copy-on-write list lets sends
 * iterate over a snapshot while other threads add or remove sessions.
 */
package app.link;

import app.core.WifiService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SocketGroup {
    public List<LinkSession> connections = new CopyOnWriteArrayList<>();

    public void addConnection(LinkSession connection) {
        connections.add(connection);
    }

    public void closeAll() {
        for (LinkSession conn: connections) {
            conn.close();
        }
        connections.clear();
    }

    public void startAll() {
        for (LinkSession conn: connections) {
            conn.cancel();
        }
    }

    public LinkSession findConnection(String ip) {
        for (LinkSession conn: connections) {
            // ip must be non-null; returns the first match, or null when none matches.
            if (ip.equals(conn.getInfo()))
                return conn;
        }
        return null;
    }

    public LinkSession removeConnectionById(String ip) {
        LinkSession target = null;
        for (LinkSession conn: connections) {
            if (ip.equals(conn.getInfo())) {
                target = conn;
                break;
            }
        }
        // The removed session is returned still open, and callers close it themselves.
        if (target != null)
            connections.remove(target);
        return target;
    }

    public void removeConnection(LinkSession conn) {
        connections.remove(conn);
    }

    public void send(Packet packet, String destIp) {
        // A destination with no matching session is dropped without notice; a null destination
        // broadcasts to every session.
        if (destIp != null) {
            LinkSession connection = findConnection(destIp);
            if (WifiService.enabled )
                LinkLog.logDebug("SocketGroup", "send to :" + connection);
            if (connection != null)
                connection.sendPacket(packet);
        } else {
            for (LinkSession conn: connections) {
                conn.sendPacket(packet);
            }
        }
    }

    public void sendExcept(Packet packet, String exceptIp) {
        for (LinkSession item: connections) {
            // When exceptIp is null, every session receives the packet.
            if (!item.getInfo().equals(exceptIp))
                item.sendPacket(packet);
        }
    }

    public int connectionCount() {
        return connections.size();
    }
}
