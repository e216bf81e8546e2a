/*
 * Builds and parses the JSON bodies of the group's control packets. Each builder turns its content
 * into a string, encodes it with the platform default charset and wraps it in a Packet with a
 * fixed command: 1 login, 2 login response, 4 logout, 5 user add, 6 user remove. The parsers
 * decode the body with the same charset and rethrow JSON errors as ParseException. A member sends
 * the login to the host, and the response carries back the member list.
 */
package app.link;

import com.jalnevo.xshare.kp.ParseException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import device.ConnectedDevice;
import device.DeviceRegistry;

public class StarMessages {

    public static class LoginMessage {
        public ConnectedDevice user;
        /**
         * The host's address as the sending member sees it; handleLogin on the host adopts it as
         * its own address.
         */
        public String hostIp;
    }

    public static class LoginResponse {
        public List<ConnectedDevice> users;
        public String toIp;
        /**
         * Defaults to -1 when the gType field is absent.
         */
        public int groupType;
    }

    public static Packet buildPacket(int command, int code, String body, String ip) {
        byte[] bytes = null;
        // A null body stays null, so the packet's body length is 0.
        if (body != null)
            bytes = body.getBytes();
        Packet pkt;
        pkt = new Packet(command, code, bytes, ip);
        return pkt;
    }

    public static Packet buildLoginMessage(String host) {
        JSONObject jobj = DeviceRegistry.getInstance().toJson();
        try {
            // If the put fails, the registry JSON is sent without hostIP.
            jobj.put("hostIP", host);
        } catch (JSONException e) {

        }
        return buildPacket(1, 0, jobj.toString(), null);
    }

    public static LoginMessage parseLoginMessage(Packet packet) throws ParseException {
        if (packet.getBody() == null) {
            throw new ParseException("body is empty");
        }
        String json = new String(packet.getBody());
        try {
            JSONObject jobj = new JSONObject(json);
            LoginMessage loginMessage = new LoginMessage();
            loginMessage.user = new ConnectedDevice(jobj);
            // optString gives an empty string when hostIP is missing.
            loginMessage.hostIp = jobj.optString("hostIP");
            return loginMessage;
        } catch (JSONException e) {
            throw new ParseException(e.getMessage());
        }
    }

    public static Packet buildLoginResponse(List<ConnectedDevice> users, String toIp, int level) throws JSONException {
        JSONObject jobj = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        for (ConnectedDevice user : users) {
            // Each user is stored as its string form, so parseLoginResponse reads each entry as a
            // string and parses it again as a JSON object; toString therefore has to yield JSON.
            jsonArray.put(user.toString());
        }
        jobj.put("users", jsonArray);
        jobj.put("toIp", toIp);
        jobj.put("gType", level);
        return buildPacket(2, 0, jobj.toString(), null);
    }

    public static LoginResponse parseLoginResponse(Packet packet) throws ParseException {
        if (packet.getBody() == null) {
            throw new ParseException("body is empty");
        }
        LoginResponse response = new LoginResponse();
        String json = new String(packet.getBody());
        try {
            JSONObject jobj = new JSONObject(json);
            response.toIp = jobj.optString("toIp");
            response.groupType = jobj.optInt("gType", -1);
            JSONArray jusers = new JSONArray(jobj.getString("users"));
            response.users = new ArrayList<>();
            for (int i = 0; i < jusers.length(); i++) {
                JSONObject juser = new JSONObject(jusers.getString(i));
                ConnectedDevice user = new ConnectedDevice(juser);
                response.users.add(user);
            }
            return response;
        } catch (JSONException e) {
            throw new ParseException(e.getMessage());
        }
    }

    public static Packet buildLogoutMessage() {
        // The body is the bare device id, not JSON, and the receiver reads it with parseString.
        return buildPacket(4, 0, DeviceRegistry.getInstance().getDeviceId(), null);
    }

    public static String parseString(Packet packet) throws ParseException {
        if (packet.getBody() == null) {
            throw new ParseException("body is empty");
        }
        String json = new String(packet.getBody());
        return json;
    }

    public static Packet buildUserAdd(ConnectedDevice user) {
        JSONObject jobj = user.toJson();
        return buildPacket(5, 0, jobj.toString(), null);
    }

    public static Packet buildUserRemove(ConnectedDevice user) {
        return buildPacket(6, 0, user.getDeviceId(), null);
    }

    public static ConnectedDevice parseUser(Packet packet) throws ParseException {
        try {
            // parseString throws ParseException for a null body before any JSON is parsed.
            JSONObject jobj = new JSONObject(parseString(packet));
            return new ConnectedDevice(jobj);
        } catch (JSONException e) {
            throw new ParseException(e.getMessage());
        }
    }
}
