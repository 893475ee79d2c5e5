/*
 * STAND-IN for the car (a device that is not here): answers the ENET identity probe on UDP 6811
 * and HSFZ on TCP 6801 the way RemoteEnet's VehicleDiscovery and MguReader expect, and optionally
 * accepts connections on one TCP port at the MGU's address (the MGU SSH port check).
 *
 * Run by itself:
 *   java stubs/car/CarStandIn.java --unicast 127.0.0.3 --broadcast 127.255.255.255 \
 *     --mac 001A37C0FFEE --vin WBA00000000000001 --mgu 127.0.0.4 [--mgu-port 2222]
 * The tests start it in-process with CarStandIn.start(...).
 */
package ro.solvefen.remoteenet.stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CarStandIn implements AutoCloseable {
    static final byte[] PROBE = {0, 0, 0, 0, 0, 0x11};
    private static final int TESTER = 0xF4, MGU = 0x63;

    private final byte[] identity;
    private final byte[] mguAddress;
    private final List<AutoCloseable> sockets = new ArrayList<>();

    private CarStandIn(String mac, String vin, InetAddress mgu) {
        byte[] text = ("DIAGADR10BMWMAC" + mac + "BMWVIN" + vin).getBytes(StandardCharsets.US_ASCII);
        identity = ByteBuffer.allocate(6 + text.length).putInt(text.length).putShort((short) 0x11).put(text).array();
        mguAddress = mgu.getAddress();
    }

    /** Starts the car on its addresses; close() stops it. mguPort 0 leaves the MGU port closed. */
    public static CarStandIn start(String unicast, String broadcast, String mac, String vin, String mgu, int mguPort)
            throws IOException {
        CarStandIn car = new CarStandIn(mac, vin, InetAddress.getByName(mgu));
        DatagramSocket reply = car.keep(new DatagramSocket(new InetSocketAddress(unicast, 6811)));
        car.daemon(() -> car.answerProbes(reply, reply));
        if (!broadcast.equals(unicast)) {
            DatagramSocket listen = car.keep(new DatagramSocket(new InetSocketAddress(broadcast, 6811)));
            car.daemon(() -> car.answerProbes(listen, reply));
        }
        ServerSocket hsfz = car.keep(new ServerSocket());
        hsfz.setReuseAddress(true);
        hsfz.bind(new InetSocketAddress(unicast, 6801));
        car.daemon(() -> car.accept(hsfz, true));
        if (mguPort > 0) {
            ServerSocket port = car.keep(new ServerSocket());
            port.setReuseAddress(true);
            port.bind(new InetSocketAddress(mgu, mguPort));
            car.daemon(() -> car.accept(port, false));
        }
        return car;
    }

    private <T extends AutoCloseable> T keep(T socket) {
        sockets.add(socket);
        return socket;
    }

    private void daemon(Runnable body) {
        Thread thread = new Thread(body, "car-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    private void answerProbes(DatagramSocket in, DatagramSocket out) {
        byte[] buffer = new byte[2048];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                in.receive(packet);
                if (Arrays.equals(Arrays.copyOf(buffer, packet.getLength()), PROBE)) {
                    out.send(new DatagramPacket(identity, identity.length, packet.getSocketAddress()));
                }
            }
        } catch (IOException closed) {
            // close() ends the loop.
        }
    }

    private void accept(ServerSocket server, boolean hsfz) {
        try {
            while (true) {
                Socket client = server.accept();
                // Connections to the MGU port are closed at once without sending a byte. A real
                // SSH server first sends its identification line, so this port serves only to be
                // found open.
                if (hsfz) daemon(() -> serveHsfz(client));
                else client.close();
            }
        } catch (IOException closed) {
            // close() ends the loop.
        }
    }

    /** Frame: length of UDS + 2 (big-endian int), control 0x0001, source, target, UDS. */
    private void serveHsfz(Socket client) {
        try (client) {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            while (true) {
                int length = in.readInt();
                int control = in.readUnsignedShort();
                if (length < 2 || length > 65536) return;
                int source = in.readUnsignedByte(), target = in.readUnsignedByte();
                byte[] uds = new byte[length - 2];
                in.readFully(uds);
                if (control != 1 || uds.length == 0) continue;
                byte[] answer;
                if (source == TESTER && target == MGU && Arrays.equals(uds, new byte[] {0x22, 0x17, 0x2A})) {
                    answer = ByteBuffer.allocate(8).put(new byte[] {0x62, 0x17, 0x2A, 0}).put(mguAddress).array();
                } else {
                    // Every request other than the MGU address read from 0xF4 to 0x63 gets
                    // negative response 0x7F with code 0x11, service not supported, whatever the
                    // service. A real control unit answers many more services.
                    answer = new byte[] {0x7F, uds[0], 0x11};
                }
                out.write(ByteBuffer.allocate(8 + answer.length).putInt(answer.length + 2).putShort((short) 1)
                        .put((byte) target).put((byte) source).put(answer).array());
                out.flush();
            }
        } catch (IOException endOfStream) {
            // The tester closed the connection.
        }
    }

    @Override
    public void close() {
        for (AutoCloseable socket : sockets) {
            try {
                socket.close();
            } catch (Exception ignored) {
                // Already closed.
            }
        }
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> settings = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) settings.put(args[i], args[i + 1]);
        String unicast = settings.get("--unicast");
        start(unicast, settings.getOrDefault("--broadcast", unicast), settings.get("--mac"), settings.get("--vin"),
                settings.get("--mgu"), Integer.parseInt(settings.getOrDefault("--mgu-port", "0")));
        System.out.println("car stand-in on " + unicast + " (UDP 6811, TCP 6801)");
        Thread.currentThread().join();
    }
}
