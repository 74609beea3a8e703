/*
 * Stand-in for the monitor-and-control library's monitor: a TCP server that portals connect to.
 * A new portal id gets the next index (0, 1, 2...), a known id its old index back; a portal is
 * inactive while it has no connection. Requests carry an id that its reply repeats.
 */
package hypercast.MonitorAndControl;

import hypercast.I_LogicalAddress;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Monitor implements I_Monitor {
    private final ServerSocket server;
    private final List<PortalEntry> portals = new ArrayList<PortalEntry>();
    private final Map<Long, PortalEntry> byId = new HashMap<Long, PortalEntry>();
    private final AtomicLong nextMessageId = new AtomicLong();

    public Monitor(int port) {
        try {
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(port));
        } catch (IOException e) {
            throw new IllegalStateException("Monitor cannot listen on port " + port + ": " + e.getMessage(), e);
        }
        Thread acceptor = new Thread(this::accept, "Monitor on port " + port);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public MonMessage createGetRequest() {
        return new MonMessage(MonMessage.GET);
    }

    public MonMessage createSetRequest() {
        return new MonMessage(MonMessage.SET);
    }

    public synchronized boolean isPortalActive(int portal) throws NoSuchPortalException {
        return entry(portal).connection != null;
    }

    public synchronized I_LogicalAddress getPortalAddress(int portal) throws NoSuchPortalException {
        return entry(portal);
    }

    public synchronized int[] getAllPortalIndices() {
        int[] indices = new int[portals.size()];
        for (int i = 0; i < indices.length; i++)
            indices[i] = i;
        return indices;
    }

    public synchronized int[] getActivePortalIndices() {
        int count = 0;
        for (PortalEntry entry : portals)
            if (entry.connection != null)
                count++;
        int[] indices = new int[count];
        count = 0;
        for (int i = 0; i < portals.size(); i++)
            if (portals.get(i).connection != null)
                indices[count++] = i;
        return indices;
    }

    public synchronized void clearPortalList() {
        for (PortalEntry entry : portals)
            if (entry.connection != null)
                entry.connection.close();
        portals.clear();
        byId.clear();
    }

    public synchronized void compactPortalList() {
        for (int i = portals.size() - 1; i >= 0; i--)
            if (portals.get(i).connection == null)
                byId.remove(portals.remove(i).id);
    }

    public MonMessage sendMessage(int portal, MonMessage request, long timeoutMillis)
            throws NoSuchPortalException, InterruptedException {
        Connection connection;
        synchronized (this) {
            connection = entry(portal).connection;
        }
        if (connection == null)
            return null;
        long id = nextMessageId.incrementAndGet();
        Document copy = (Document) request.getDocument().cloneNode(true);
        copy.getDocumentElement().setAttribute("id", Long.toString(id));
        CompletableFuture<MonMessage> reply = new CompletableFuture<MonMessage>();
        if (timeoutMillis > 0)
            connection.pending.put(id, reply);
        try {
            Wire.write(connection.out, copy);
            if (timeoutMillis <= 0)
                return null;
            return reply.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (IOException | TimeoutException | ExecutionException e) {
            return null;
        } finally {
            connection.pending.remove(id);
        }
    }

    private PortalEntry entry(int portal) throws NoSuchPortalException {
        if (portal < 0 || portal >= portals.size())
            throw new NoSuchPortalException(portal);
        return portals.get(portal);
    }

    private void accept() {
        while (true) {
            Socket socket;
            try {
                socket = server.accept();
            } catch (IOException e) {
                return;
            }
            try {
                Connection connection = new Connection(socket);
                socket.setSoTimeout(5000);
                Element hello = Wire.read(connection.in).getDocumentElement();
                socket.setSoTimeout(0);
                long id = Long.parseLong(hello.getAttribute("id"));
                synchronized (this) {
                    PortalEntry entry = byId.get(id);
                    if (entry == null) {
                        entry = new PortalEntry(id);
                        byId.put(id, entry);
                        portals.add(entry);
                    } else if (entry.connection != null) {
                        entry.connection.close();
                    }
                    entry.host = hello.getAttribute("host");
                    entry.port = socket.getPort();
                    entry.connection = connection;
                    connection.entry = entry;
                }
                Thread reader = new Thread(connection, "Monitor reader " + id);
                reader.setDaemon(true);
                reader.start();
            } catch (IOException | RuntimeException e) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                    // dropped
                }
            }
        }
    }

    static class PortalEntry implements I_LogicalAddress {
        final long id;
        String host;
        int port;
        Connection connection;

        PortalEntry(long id) {
            this.id = id;
        }

        public String toString() {
            return host + ":" + port;
        }
    }

    class Connection implements Runnable {
        final Socket socket;
        final DataInputStream in;
        final DataOutputStream out;
        final Map<Long, CompletableFuture<MonMessage>> pending = new ConcurrentHashMap<Long, CompletableFuture<MonMessage>>();
        PortalEntry entry;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }

        public void run() {
            try {
                while (true) {
                    MonMessage reply = new MonMessage(Wire.read(in));
                    CompletableFuture<MonMessage> waiting = pending.remove(reply.getId());
                    if (waiting != null)
                        waiting.complete(reply);
                }
            } catch (IOException | RuntimeException e) {
                // the connection is lost
            }
            close();
            synchronized (Monitor.this) {
                if (entry.connection == this)
                    entry.connection = null;
            }
            for (CompletableFuture<MonMessage> waiting : pending.values())
                waiting.complete(null);
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // closed anyway
            }
        }
    }
}
