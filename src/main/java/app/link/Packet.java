/*
 * Models one message of the link protocol as a header of four ints plus an optional body. writeTo
 * emits the header with the body length in the third slot. readFrom parses a header back and
 * stores that third int in extra. Neither method touches the body bytes. The ip field packs an
 * IPv4 address into an int.
 */
package app.link;

import java.net.InetAddress;
import java.nio.ByteBuffer;

public class Packet {
    /**
     * Four ints of four bytes each.
     */
    public static int headerSize = 16;

    public int command;
    public int code;
    public byte[] body;
    public int ip;
    public int extra;

    public Packet(int cmd, int code, byte[] body) {
        this.command = cmd;
        this.code = code;
        this.ip = 0;
        setBody(body);
    }

    public Packet(int cmd, int code, byte[] body, String ip) {
        this.command = cmd;
        this.code = code;
        setIp(ip);
        setBody(body);
    }

    public static Packet readFrom(ByteBuffer buffer) throws Exception {
        Packet pkt = new Packet(0, 0, null);
        // Reading always starts at position 0, whatever the buffer's current position.
        buffer.rewind();
        pkt.command = buffer.getInt();
        pkt.code = buffer.getInt();
        pkt.extra = buffer.getInt();
        pkt.ip = buffer.getInt();
        return pkt;
    }

    public String formatIp(int ipValue) {
        byte[] address = new byte[4];
        for (int i = 4 - 1; i >= 0; i--) {
            address[4 - i - 1] = (byte)(ipValue >> (i * 8));
        }
        try {
            InetAddress addr = InetAddress.getByAddress(address);
            return addr.getHostAddress();
        } catch (Exception e) {
            return "";
        }
    }

    public byte[] getBody() {
        return body;
    }

    public final int bodyLength() {
        return (body != null) ? body.length : 0;
    }

    public int getCommand() {
        return command;
    }

    public int getIp() {
        return ip;
    }

    public String getHostIp() {
        return formatIp(ip);
    }

    public int getExtra() { return extra; }

    public int getCode() {
        return code;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public void setIp(String hostip) {
        try {
            // Resetting first means a null or unresolvable host leaves ip at 0, which
            // StarNetworkGroup treats as no address.
            this.ip = 0;
            if (hostip != null) {
                InetAddress addr = InetAddress.getByName(hostip);
                byte[] address = addr.getAddress();
                for (int i = 0; i< address.length; i++) {
                    this.ip |= (address[i] & 0xFF) << (4 - i - 1) * 8;
                }
            }
        } catch (Exception e) {

        }
    }

    public void writeTo(ByteBuffer buffer) {
        buffer.putInt(command);
        buffer.putInt(code);
        buffer.putInt(bodyLength());
        buffer.putInt(ip);
    }
}
