/*
 * Checks StarNetworkGroup.onSessionEnd in both roles. group() builds a group on the main looper
 * whose UserList holds one peer at a given IP, with a callback that records every onProgress call.
 * session() builds a LinkSession whose driver reports the remote IP through getInfo. On the host,
 * ending the peer's session removes only that peer and reports no progress; on a client, ending
 * the session to the host removes it and reports progress once.
 */
package app.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import device.ConnectedDevice;
import device.UserProfile;

/** A member whose connection closes without a logout must leave the group's peer list. */
@RunWith(RobolectricTestRunner.class)
public class StarNetworkGroupTest {

    /**
     * Each onProgress call as "current/total", in call order.
     */
    private final List<String> progress = new ArrayList<>();

    private StarNetworkGroup group(boolean host, String peerIp) {
        StarNetworkGroup group = new StarNetworkGroup(Looper.getMainLooper(), new SocketGroup());
        group.setHost(host);
        group.users = new UserList();
        group.eventListener = new LinkEvents();
        group.connectionListener = new LinkHandler.HandlerCallback() {
            public void onUserAdded(ConnectedDevice device) {
            }

            public void onComplete() {
            }

            public void onProgress(int current, int total) {
                progress.add(current + "/" + total);
            }
        };
        ConnectedDevice peer = new ConnectedDevice(new UserProfile("peer"));
        // The peer's IP is what an ended session's getInfo is matched against.
        peer.setIpAddress(peerIp);
        group.users.addUser(peer);
        return group;
    }

    private static LinkSession session(int groupId, String remoteIp) {
        LinkSession session = new LinkSession(groupId);
        // A NoOpDriver with only getInfo overridden, so the remote address is the only thing it
        // supplies.
        session.setDriver(new SessionDriver.NoOpDriver() {
            @Override
            public String getInfo() {
                return remoteIp;
            }
        });
        return session;
    }

    @Test
    public void hostDropsTheMemberWhoseSessionEnded() {
        StarNetworkGroup group = group(true, "192.168.43.20");
        // A second member without an IP address, which must stay in the list.
        group.users.addUser(new ConnectedDevice(new UserProfile("other")));
        group.onSessionEnd(session(7, "192.168.43.20"));
        assertEquals(1, group.users.getUserCount());
        assertEquals("other", group.users.getUsers().get(0).getProfile().getDisplayName());
        // The host reports no progress for a lost member.
        assertTrue(progress.isEmpty());
    }

    @Test
    public void clientReportsTheLossOfTheHost() {
        StarNetworkGroup group = group(false, "192.168.43.1");
        LinkSession session = session(7, "192.168.43.1");
        // Group id 7 and result 3 come back in the single progress call as "7/3".
        session.result = 3;
        group.onSessionEnd(session);
        // The host's entry was the only user, so none is left.
        assertEquals(0, group.users.getUserCount());
        assertEquals("[7/3]", progress.toString());
    }
}
