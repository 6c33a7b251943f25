/* Stand-in for jPOS (not used here: its licence rules it out): only what this project calls. */
package org.jpos.iso.channel;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.jpos.iso.ISOBasePackager;
import org.jpos.iso.ISOChannel;
import org.jpos.iso.ISOException;
import org.jpos.iso.ISOFilter;
import org.jpos.iso.ISOMsg;
import org.jpos.util.LogEvent;
import org.jpos.util.Logger;

/** A TCP channel that sends each message after a 2-byte big-endian length. */
public class PostChannel implements ISOChannel {
    public static final int INCOMING = 1;

    private final String host;
    private final int port;
    private final ISOBasePackager packager;
    private final List<ISOFilter> incomingFilters = new CopyOnWriteArrayList<>();
    private int timeout;
    private Socket socket;
    private DataInputStream in;
    private OutputStream out;
    private Logger logger;
    private String realm;

    public PostChannel(String host, int port, ISOBasePackager packager) {
        this.host = host;
        this.port = port;
        this.packager = packager;
    }

    public void connect() throws IOException {
        socket = new Socket(host, port);
        socket.setSoTimeout(timeout);
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
        log("connect", host + ":" + port);
    }

    public boolean isConnected() {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    public void disconnect() throws IOException {
        if (socket != null) {
            socket.close();
            log("disconnect", host + ":" + port);
        }
    }

    public void reconnect() throws IOException {
        disconnect();
        connect();
    }

    /** The read timeout in milliseconds; 0 waits for ever. */
    public void setTimeout(int timeout) throws IOException {
        this.timeout = timeout;
        if (socket != null) {
            socket.setSoTimeout(timeout);
        }
    }

    public int getTimeout() {
        return timeout;
    }

    /** Only incoming filters (direction 1) are kept: run by receive() in the order added. */
    public void addFilter(ISOFilter filter, int direction) {
        // Filters added for outgoing messages, or for both directions, are dropped in this stub,
        // unlike jPOS, where the channel also keeps them and runs the outgoing ones in send();
        // here send() runs no filter.
        if (direction == INCOMING) {
            incomingFilters.add(filter);
        }
    }

    public void setLogger(Logger logger, String realm) {
        this.logger = logger;
        this.realm = realm;
    }

    @Override
    public void send(ISOMsg m) throws IOException, ISOException {
        byte[] b = packager.pack(m);
        byte[] frame = new byte[b.length + 2];
        frame[0] = (byte) (b.length >> 8);
        frame[1] = (byte) b.length;
        System.arraycopy(b, 0, frame, 2, b.length);
        OutputStream o = out;
        synchronized (o) {
            o.write(frame);
            o.flush();
        }
        log("send", m.toString());
    }

    @Override
    public ISOMsg receive() throws IOException, ISOException {
        DataInputStream i = in;
        byte[] b;
        synchronized (i) {
            b = new byte[i.readUnsignedShort()];
            i.readFully(b);
        }
        ISOMsg m = packager.createISOMsg();
        m.setPackager(packager);
        m.unpack(b);
        LogEvent evt = log("receive", m.toString());
        for (ISOFilter filter : incomingFilters) {
            m = filter.filter(this, m, evt);
        }
        return m;
    }

    private LogEvent log(String tag, String message) {
        LogEvent evt = new LogEvent(realm, tag, message);
        if (logger != null) {
            logger.log(evt);
        }
        return evt;
    }
}
