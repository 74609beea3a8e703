/*
 * Stand-in for the monitor-and-control library's portal: a TCP client of the monitor named in
 * the configuration. It says hello with an id picked when it is made, retries every second
 * until connected and after a lost connection, and answers each request in order by reading
 * or setting the application's stats below /Portal/<name>.
 */
package hypercast.MonitorAndControl;

import hypercast.HyperCastStatsException;
import hypercast.I_Stats;
import hypercast.util.XmlUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Random;

import org.apache.xpath.XPath;
import org.w3c.dom.Element;

public class Portal implements I_Portal, Runnable {
    private final I_Stats appl;
    private final String name;
    private final String host;
    private final int port;
    private final long id = new Random().nextLong();
    private volatile boolean open;
    private volatile Socket socket;

    public Portal(I_Stats appl, String name, String host, int port) {
        this.appl = appl;
        this.name = name;
        this.host = host;
        this.port = port;
    }

    public void openPortal() {
        open = true;
        new Thread(this, "Portal " + name).start();
    }

    public void closePortal() {
        open = false;
        try {
            if (socket != null)
                socket.close();
        } catch (IOException e) {
            // closing anyway
        }
    }

    public void run() {
        while (open) {
            try (Socket s = new Socket(host, port)) {
                socket = s;
                DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
                MonMessage hello = new MonMessage("Hello");
                hello.setId(id);
                hello.getDocument().getDocumentElement().setAttribute("host", InetAddress.getLocalHost().getHostName());
                Wire.write(out, hello.getDocument());
                while (open)
                    Wire.write(out, answer(new MonMessage(Wire.read(in))).getDocument());
            } catch (IOException e) {
                // not connected, or the connection was lost: try again
            }
            try {
                if (open)
                    Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private MonMessage answer(MonMessage request) {
        MonMessage reply = new MonMessage(MonMessage.REPLY);
        reply.setId(request.getId());
        String prefix = "/Portal/" + name;
        for (int i = 0; i < request.getStatsCount(); i++) {
            String path = "";
            try {
                path = request.getStatPath(i);
                if (!path.equals(prefix) && !path.startsWith(prefix + "/"))
                    throw new HyperCastStatsException("No such portal stat: " + path, 1);
                XPath rest = path.length() > prefix.length() + 1 ? XmlUtil.createXPath(path.substring(prefix.length() + 1)) : null;
                Element[] result = MonMessage.SET.equals(request.getType())
                        ? appl.setStats(reply.getDocument(), rest, request.getStatValue(i))
                        : appl.getStats(reply.getDocument(), rest);
                reply.addReply(path, result[0], null);
            } catch (HyperCastStatsException e) {
                reply.addReply(path, null, e.getMessage());
            } catch (RuntimeException e) {
                reply.addReply(path, null, e.toString());
            }
        }
        return reply;
    }
}
