/*
 * Stand-in for VAInterface, the server beside the flight simulator that the CDU talks to, which
 * can't be had here. It speaks the protocol of com.zenlatec.connection and DemoMainActivity:
 * - UDP port 12080: to "VA_AUTODISCOVERY_PROTOCOL_V1.0_REQUEST" it answers
 *   "VA_AUTODISCOVERY_PROTOCOL_V1.0_RESPONSE:<its TCP port>";
 * - TCP: to each CDU that connects it sends the lines of the page file in order, prints every line
 *   it receives, answers "KA<n>" with "KA" (unless silent) and "KEY:<tag>" with a LINE message
 *   that shows the tag on row 13.
 * Usage: java vainterface.VAInterface PAGE_FILE [--port N] [--silent]
 */
package vainterface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class VAInterface implements AutoCloseable {
    public static final int DISCOVERY_PORT = 12080;
    /** What every CDU sent, in order; "(closed)" when a CDU's connection ended. */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
    private final List<String> page;
    private final boolean silent;
    private final ServerSocket server;
    private final DatagramSocket discovery;
    private final List<Socket> clients = new CopyOnWriteArrayList<Socket>();

    public VAInterface(int port, List<String> page, boolean silent) throws IOException {
        this.page = page;
        this.silent = silent;
        server = new ServerSocket(port);
        discovery = new DatagramSocket(null);
        discovery.setReuseAddress(true);
        discovery.bind(new InetSocketAddress(DISCOVERY_PORT));
        start(this::answerDiscovery);
        start(this::accept);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Closes the connection of every CDU, as VAInterface does when it quits. */
    public void dropClients() throws IOException {
        for (Socket client : clients) {
            client.close();
        }
    }

    @Override
    public void close() throws IOException {
        discovery.close();
        server.close();
        dropClients();
    }

    private static void start(Runnable task) {
        Thread thread = new Thread(task, "VAInterface");
        thread.setDaemon(true);
        thread.start();
    }

    private void answerDiscovery() {
        byte[] buffer = new byte[150];
        while (!discovery.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                discovery.receive(request);
                String text = new String(request.getData(), 0, request.getLength(), StandardCharsets.US_ASCII);
                if (text.trim().equals("VA_AUTODISCOVERY_PROTOCOL_V1.0_REQUEST")) {
                    System.out.println("VAInterface: discovery request from " + request.getAddress().getHostAddress());
                    byte[] answer = ("VA_AUTODISCOVERY_PROTOCOL_V1.0_RESPONSE:" + getPort())
                            .getBytes(StandardCharsets.US_ASCII);
                    discovery.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
                }
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                clients.add(client);
                start(() -> serve(client));
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket client) {
        System.out.println("VAInterface: CDU connected from " + client.getInetAddress().getHostAddress());
        try (Socket socket = client;
             BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
            for (String line : page) {
                out.println(line);
            }
            String line;
            while ((line = in.readLine()) != null) {
                System.out.println("VAInterface << " + line);
                if (line.startsWith("KA") && !silent) {
                    out.println("KA");
                } else if (line.startsWith("KEY:")) {
                    out.println(String.format("LINE13 %-24.24s", "KEY " + line.substring(4)));
                }
                received.add(line);
            }
        } catch (IOException e) {
            // the connection ended
        }
        clients.remove(client);
        received.add("(closed)");
        System.out.println("VAInterface: CDU disconnected");
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = 9000;
        boolean silent = false;
        String pageFile = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[++i]);
            } else if (args[i].equals("--silent")) {
                silent = true;
            } else {
                pageFile = args[i];
            }
        }
        if (pageFile == null) {
            System.err.println("usage: VAInterface PAGE_FILE [--port N] [--silent]");
            System.exit(2);
        }
        new VAInterface(port, Files.readAllLines(Paths.get(pageFile), StandardCharsets.UTF_8), silent);
        System.out.println("VAInterface: listening on TCP port " + port + " and UDP port " + DISCOVERY_PORT
                + (silent ? ", not answering keep-alive" : ""));
        // its threads are daemons: wait here until the start ends this process
        Thread.currentThread().join();
    }
}
