/*
 * Stand-in for the STM controller, which can't be had here: a plain server for trying the GUI on
 * this machine. It listens on port 25100, connects back to each GUI at port 25101 when the GUI's
 * first message arrives (a GUI is known by the address in the message header), and answers from a text data file (revision, users, layouts, cells).
 * A line "set SHEET CELL VALUE" on its console changes a cell and sends it to the GUIs that
 * registered it. Start: java stubs/stm/StmStandIn.java [data file]
 */
package stm;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StmStandIn {

    static final int ERROR = 10000, LOGGED_ON = 10001, CONFIG_LIST = 10002, CONFIG_COMPLETE = 10003,
            CONFIG = 10004, VAR_UPDATE = 10005, PING = 10007;

    private int revision;
    private final Map<String, Integer> users = new HashMap<>();
    /** Per layout: its first entry is { width, height }, then one { x, y, w, h, sheet, cell, caption } an object. */
    private final Map<String, List<String[]>> layouts = new LinkedHashMap<>();
    private final Map<String, String> cells = new ConcurrentHashMap<>();
    private final Map<String, Client> clients = new ConcurrentHashMap<>();
    private final List<Socket> connections = new CopyOnWriteArrayList<>();
    private final ServerSocket server;
    private volatile int accepted;
    private final Thread acceptor = new Thread(this::acceptLoop, "STM accept");

    public StmStandIn(String dataFile) throws IOException {
        List<String[]> layout = null;
        for (String line : Files.readAllLines(Paths.get(dataFile))) {
            String[] f = line.trim().split("\\s+", line.trim().startsWith("object") ? 8 : 4);
            switch (f[0]) {
                case "revision": revision = Integer.parseInt(f[1]); break;
                case "user": users.put(f[1], Integer.parseInt(f[2])); break;
                case "layout":
                    layout = new ArrayList<>();
                    layout.add(new String[] { f[2], f[3] });
                    layouts.put(f[1], layout);
                    break;
                case "object": layout.add(java.util.Arrays.copyOfRange(f, 1, 8)); break;
                case "cell": cells.put(f[1] + " " + f[2], f[3]); break;
                default: break; // blank lines and # comments
            }
        }
        server = new ServerSocket(25100, 50, InetAddress.getLoopbackAddress());
        acceptor.start();
        System.out.println("STM stand-in listening on 127.0.0.1:25100, revision " + revision);
    }

    public static void main(String[] args) throws IOException {
        StmStandIn stm = new StmStandIn(args.length > 0 ? args[0] : "stubs/stm-data.txt");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null; ) {
            String[] f = line.trim().split("\\s+", 4);
            if (f.length == 4 && f[0].equals("set")) {
                stm.set(Integer.parseInt(f[1]), Integer.parseInt(f[2]), f[3]);
            } else if (!line.isBlank()) {
                System.out.println("Usage: set SHEET CELL VALUE");
            }
        }
    }

    /** Changes the cell and sends it to every GUI that registered it. */
    public void set(int sheet, int cell, String value) {
        cells.put(sheet + " " + cell, value);
        for (Client c : clients.values()) {
            if (c.registered.contains(sheet + " " + cell)) c.sendValue(sheet, cell);
        }
    }

    /** Whether any GUI has the cell registered. */
    public boolean isRegistered(int sheet, int cell) {
        return clients.values().stream().anyMatch(c -> c.registered.contains(sheet + " " + cell));
    }

    /** How many GUIs are connected. */
    public int guiCount() {
        return clients.size();
    }

    /** How many connections from GUIs were accepted so far. */
    public int acceptedCount() {
        return accepted;
    }

    /** Closes everything; the port is free once the accept thread has left. */
    public void stop() throws IOException, InterruptedException {
        server.close();
        acceptor.join();
        for (Socket in : connections) in.close();
        for (Client c : clients.values()) c.close();
    }

    private void acceptLoop() {
        try {
            while (true) {
                Socket in = server.accept();
                connections.add(in);
                accepted++;
                new Thread(() -> read(in), "STM connection").start();
            }
        } catch (IOException e) {
            System.out.println("STM stand-in stopped");
        }
    }

    /**
     * Reads one connection's messages. A GUI is known by the address in the header, not by the
     * connection, so a message may come on a new connection from a GUI already known.
     */
    private void read(Socket in) {
        String address = null;
        try (DataInputStream fromGui = new DataInputStream(in.getInputStream())) {
            while (true) {
                byte[] header = new byte[8];
                fromGui.readFully(header);
                int id = Short.toUnsignedInt(Short.reverseBytes(shortAt(header, 4)));
                byte[] body = new byte[Short.toUnsignedInt(Short.reverseBytes(shortAt(header, 6)))];
                fromGui.readFully(body);
                System.out.println("Received message " + id + " with " + body.length + " bytes");
                InetAddress gui = InetAddress.getByAddress(new byte[] { header[3], header[2], header[1], header[0] });
                address = gui.getHostAddress();
                Client client = clients.get(address);
                if (client == null) {
                    client = new Client(new Socket(gui, 25101));
                    clients.put(address, client);
                }
                client.latest = in;
                if (!client.handle(id, body)) {
                    clients.remove(address).close();
                    break;
                }
            }
        } catch (IOException e) {
            System.out.println("GUI connection ended: " + e.getMessage());
            Client client = address == null ? null : clients.get(address);
            if (client != null && client.latest == in) clients.remove(address).close();
        }
        connections.remove(in);
        try {
            in.close();
        } catch (IOException e) {
            System.out.println("Close failed: " + e.getMessage());
        }
    }

    /** One GUI: the connection back to it and the cells it registered. */
    private class Client {
        final Socket out;
        final DataOutputStream toGui;
        Socket latest;
        final Set<String> registered = java.util.Collections.synchronizedSet(new HashSet<>());

        Client(Socket out) throws IOException {
            this.out = out;
            toGui = new DataOutputStream(out.getOutputStream());
        }

        /** Answers one message; false once the GUI has disconnected. */
        boolean handle(int id, byte[] body) {
            String text = new String(body, StandardCharsets.UTF_8);
            switch (id) {
                case 10100: { // logon: user and password, each ended by a zero byte
                    Integer level = users.get(text.split("\0")[0]);
                    if (level == null) {
                        send(ERROR, "Unknown user".getBytes(StandardCharsets.UTF_8));
                    } else {
                        send(LOGGED_ON, new byte[] { (byte) (int) level, (byte) (level >> 8), (byte) (level >> 16), (byte) (level >> 24) });
                    }
                    break;
                }
                case 10101: // layout list
                    send(CONFIG_LIST, (String.join("\0", layouts.keySet()) + "\0").getBytes(StandardCharsets.UTF_8));
                    break;
                case 10102: { // one layout by name
                    List<String[]> layout = layouts.get(text);
                    if (layout == null) {
                        send(ERROR, ("No layout " + text).getBytes(StandardCharsets.UTF_8));
                        break;
                    }
                    for (String[] o : layout.subList(1, layout.size())) {
                        ByteArrayOutputStream b = new ByteArrayOutputStream();
                        for (int i = 0; i < 6; i++) shortTo(b, Integer.parseInt(o[i]));
                        b.writeBytes(o[6].getBytes(StandardCharsets.UTF_8));
                        send(CONFIG, b.toByteArray());
                    }
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    shortTo(b, Integer.parseInt(layout.get(0)[0]));
                    shortTo(b, Integer.parseInt(layout.get(0)[1]));
                    shortTo(b, layout.size() - 1);
                    send(CONFIG_COMPLETE, b.toByteArray());
                    break;
                }
                case 10103: // register sheet and cell
                    registered.add(shortAt(body, 0) + " " + shortAt(body, 2));
                    sendValue(shortAt(body, 0), shortAt(body, 2));
                    break;
                case 10104: // unregister sheet and cell
                    registered.remove(shortAt(body, 0) + " " + shortAt(body, 2));
                    break;
                case 10106: // disconnect
                    return false;
                case 10107: // ping
                    send(PING, new byte[] { (byte) revision });
                    break;
                default:
                    System.out.println("Message " + id + " not handled");
            }
            return true;
        }

        void sendValue(int sheet, int cell) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            shortTo(b, sheet);
            shortTo(b, cell);
            b.writeBytes(cells.getOrDefault(sheet + " " + cell, "").getBytes(StandardCharsets.UTF_8));
            send(VAR_UPDATE, b.toByteArray());
        }

        synchronized void send(int id, byte[] body) {
            try {
                toGui.writeShort(id);
                toGui.writeShort(body.length);
                toGui.write(body);
                toGui.flush();
            } catch (IOException e) {
                System.out.println("Send to GUI failed: " + e.getMessage());
            }
        }

        Client close() {
            try {
                out.close();
            } catch (IOException e) {
                System.out.println("Close failed: " + e.getMessage());
            }
            return this;
        }
    }

    static short shortAt(byte[] b, int offset) {
        return (short) ((b[offset] & 0xff) << 8 | (b[offset + 1] & 0xff));
    }

    static void shortTo(ByteArrayOutputStream b, int value) {
        b.write(value >> 8);
        b.write(value);
    }
}
