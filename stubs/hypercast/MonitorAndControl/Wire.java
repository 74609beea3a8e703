/*
 * Stand-in for the monitor-and-control library's wire format (its own): a message is a 4-byte
 * big-endian length followed by that many bytes of UTF-8 XML.
 */
package hypercast.MonitorAndControl;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.ls.DOMImplementationLS;
import org.xml.sax.InputSource;

class Wire {
    private static final int MAX_LENGTH = 64 << 20;

    static void write(DataOutputStream out, Document doc) throws IOException {
        String text = ((DOMImplementationLS) doc.getImplementation()).createLSSerializer().writeToString(doc.getDocumentElement());
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        synchronized (out) {
            out.writeInt(bytes.length);
            out.write(bytes);
            out.flush();
        }
    }

    static Document read(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0 || length > MAX_LENGTH)
            throw new IOException("Bad message length " + length);
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
                    new InputSource(new StringReader(new String(bytes, StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IOException("Bad message: " + e.getMessage(), e);
        }
    }
}
