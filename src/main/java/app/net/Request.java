package app.net;

/**
 * An incoming transfer connection from a peer device; the receiving side accepts it before it is
 * served.
 */
public class Request {

    public String deviceId;

    public boolean accepted;

    public Request(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void accept() {
        accepted = true;
    }
}
