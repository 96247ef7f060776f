package stubs.devices;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in base for a device on the local network (tests only, loopback only): it listens on the
 * loopback network's broadcast address 127.255.255.255 at its UDP port (several stand-ins may
 * share the port, each gets every broadcast) and answers a request it understands from its own
 * address 127.0.0.1, as a device on a WiFi network would.
 */
abstract class UdpDeviceStandIn implements Closeable {

    static final String BROADCAST = "127.255.255.255";
    static final String OWN_ADDRESS = "127.0.0.1";

    private final DatagramSocket listenSocket;
    private final DatagramSocket replySocket;

    UdpDeviceStandIn(int port) throws IOException {
        listenSocket = new DatagramSocket(null);
        listenSocket.setReuseAddress(true);
        listenSocket.bind(new InetSocketAddress(InetAddress.getByName(BROADCAST), port));
        replySocket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(OWN_ADDRESS), 0));
    }

    /** Starts answering; returns this. */
    UdpDeviceStandIn start() {
        Thread thread = new Thread(this::serve, getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    /**
     * The reply to a request, or null when the request is not for this device.
     */
    abstract JsonObject answer(JsonObject request);

    /**
     * The port the reply goes to on the sender's address.
     */
    abstract int replyPort(JsonObject request, DatagramPacket packet);

    private void serve() {
        byte[] buf = new byte[2048];
        while (!listenSocket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                listenSocket.receive(packet);
                JsonObject request = JsonParser.parseString(
                        new String(buf, 0, packet.getLength(), StandardCharsets.UTF_8)).getAsJsonObject();
                JsonObject reply = answer(request);
                if (reply != null) {
                    byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
                    replySocket.send(new DatagramPacket(out, out.length, packet.getAddress(),
                                                        replyPort(request, packet)));
                }
            } catch (IOException e) {
                // closed: the loop ends
            } catch (RuntimeException e) {
                // not JSON, or not an object: a device ignores it
            }
        }
    }

    @Override
    public void close() {
        listenSocket.close();
        replySocket.close();
    }
}
