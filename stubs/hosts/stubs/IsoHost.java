/*
 * Stand-in for the ISO 8583 hosts that this library talks to: the card host behind Card (given a
 * clear session key, it checks each request's MAC) and the host of the Habari and Hydrogen
 * connections. Not a real switch: TCP on a local port, a 2-byte big-endian length before each
 * message, the ASCII layout of NibssPackager, and one balance that approved amounts come off.
 */
package stubs;

import com.aldatec.utils.NibssPackager;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import org.jpos.iso.ISOException;
import org.jpos.iso.ISOMsg;

public class IsoHost implements Closeable {
    private final ServerSocket server;
    private final String sessionKey;
    private final NibssPackager packager = new NibssPackager();
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private final List<ISOMsg> received = new CopyOnWriteArrayList<>();
    private final Random random = new Random();
    private volatile boolean answering = true;
    private long balance;

    /**
     * @param port       0 for any free port
     * @param sessionKey the clear session key in hex that MACs are checked with, or null for none
     * @param balance    in the minor units of field 4
     */
    public IsoHost(int port, String sessionKey, long balance) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.sessionKey = sessionKey;
        this.balance = balance;
        Thread acceptor = new Thread(this::accept, "iso-host-" + getPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public synchronized long getBalance() {
        return balance;
    }

    /** Every message received, requests and the client's own replies alike. */
    public List<ISOMsg> getReceived() {
        return received;
    }

    /** From now on requests are read and kept, but never answered. */
    public void stopAnswering() {
        answering = false;
    }

    /** Sends the host's own network echo request (0800, field 70 = 301) to the latest client. */
    public void sendEchoRequest() throws IOException, ISOException {
        Date now = new Date();
        ISOMsg echo = new ISOMsg();
        echo.setMTI("0800");
        echo.set(7, new SimpleDateFormat("MMddHHmmss").format(now));
        echo.set(11, String.format("%06d", random.nextInt(1000000)));
        echo.set(12, new SimpleDateFormat("HHmmss").format(now));
        echo.set(13, new SimpleDateFormat("MMdd").format(now));
        echo.set(70, "301");
        write(clients.get(clients.size() - 1), echo);
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                clients.add(client);
                new Thread(() -> serve(client), "iso-host-client").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (client) {
            DataInputStream in = new DataInputStream(client.getInputStream());
            while (true) {
                byte[] data = new byte[in.readUnsignedShort()];
                in.readFully(data);
                ISOMsg request = new ISOMsg();
                request.setPackager(packager);
                request.unpack(data);
                received.add(request);
                if (answering && request.getMTI().charAt(2) % 2 == 0) {
                    write(client, answer(request, data));
                }
            }
        } catch (IOException | ISOException e) {
            clients.remove(client);
        }
    }

    private void write(Socket client, ISOMsg m) throws IOException, ISOException {
        m.setPackager(packager);
        byte[] data = m.pack();
        DataOutputStream out = new DataOutputStream(client.getOutputStream());
        synchronized (client) {
            out.writeShort(data.length);
            out.write(data);
            out.flush();
        }
    }

    private ISOMsg answer(ISOMsg request, byte[] data) {
        String mti = request.getMTI();
        ISOMsg response = new ISOMsg();
        response.setMTI(mti.substring(0, 2) + (char) (mti.charAt(2) + 1) + mti.charAt(3));
        for (int field : new int[] {11, 37, 41, 70}) {
            response.set(field, request.getString(field));
        }
        if (mti.startsWith("08")) {
            response.set(39, "00");
        } else if (sessionKey != null && !macMatches(request.getString(128), data)) {
            response.set(39, "63");
        } else {
            response.set(39, authorise(request, response));
        }
        return response;
    }

    private synchronized String authorise(ISOMsg request, ISOMsg response) {
        String processingCode = request.hasField(3) ? request.getString(3) : "000000";
        if (processingCode.startsWith("31")) {
            response.set(54, "0001566C" + String.format("%012d", balance));
            return "00";
        }
        long amount = Long.parseLong(request.hasField(4) ? request.getString(4) : "0");
        if (amount > balance) {
            return "51";
        }
        balance -= amount;
        response.set(38, String.format("%06d", random.nextInt(1000000)));
        return "00";
    }

    /** SHA-256 over the session key's bytes, then the message before its last 64 bytes. */
    private boolean macMatches(String mac, byte[] data) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(HexFormat.of().parseHex(sessionKey));
            sha.update(Arrays.copyOf(data, data.length - 64));
            return HexFormat.of().formatHex(sha.digest()).equalsIgnoreCase(mac);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket client : clients) {
            client.close();
        }
    }
}
