/*
 * Stand-in, not the product's server: plays the provisioning, BS and balance servers, and the DNS
 * server of the DNS route, on this machine's loopback only. It runs beside the app under Robolectric
 * and uses the app's own PacketStructure and cipher. Requests: TCP and TLS with a 2-byte length
 * prefix (TLS with the self-signed key stubs/stub.p12), HTTP in HttpWrapUnwrap's form, UDP one
 * datagram each way, DNS answering TXT. Balances come from stubs/accounts.txt.
 */
package com.valvilix.stubs;

import com.valvilix.provisioning.HttpWrapUnwrap;
import com.valvilix.provisioning.IncomingInformation;
import com.valvilix.provisioning.Information;
import com.valvilix.provisioning.IpPortEncoding;
import com.valvilix.provisioning.PacketStructure;
import com.valvilix.provisioning.ProvisioningProxy;

import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ProvisioningStub {

    public static final String HOST = "127.0.0.1";
    /** Transports, numbered as the protocol digit of the app's addresses. */
    public static final int UDP = 1, TCP = 2, SSL = 3, HTTP = 4;
    public static final String[] TRANSPORT_NAMES = {"", "udp", "tcp", "ssl", "http"};

    // the proxy packet's numbers (ProvisioningProxy)
    private static final int PROXY_REQUEST = 1, PROXY_SUCCESS = 5, TRANSACTION = 531, DATA = 533;

    private static final Map<Integer, String> NAMES = new TreeMap<>();
    static {
        NAMES.put(Information.DIALER_OPCODE, "opcode");
        NAMES.put(Information.DIALER_IMEI, "imei");
        NAMES.put(Information.DIALER_INTERNET, "internet");
        NAMES.put(Information.ATTR_TYPE_PACK_TYPE, "pack type");
        NAMES.put(Information.ATTR_TYPE_IS_ROOTED_VALUE, "rooted");
        NAMES.put(Information.DIALER_MANUFACTURER, "manufacturer");
        NAMES.put(Information.DIALER_MODEL_NUMBER, "model");
        NAMES.put(Information.DIALER_PLATFORM, "platform");
        NAMES.put(Information.DIALER_ANDROID_VERSION, "android");
        NAMES.put(Information.DIALER_VERSION, "version");
        NAMES.put(Information.DIALER_VERSION_CODE, "version code");
        NAMES.put(Information.DIALER_PACKAGE_NAME, "package");
        NAMES.put(Information.DIALER_GET_PROV, "prov");
    }

    /** The BS server's port; -1: the answers name no BS server. */
    public int bsPort = -1;
    public int bsTransport = TCP;
    /** Whether the answers name a balance proxy (the balance listener itself, taking wrapped requests). */
    public boolean balanceProxy;
    public int balanceTransport = TCP;
    /** The transport of the server that the TXT answer names, one that no appfile.txt entry names. */
    public int dnsRouteTransport = TCP;
    /** TXT strings answered before the stub's own address. */
    public List<String> extraTxt = new ArrayList<>();
    /** Seconds the provisioning listeners (appfile.txt's entries) wait before they answer. */
    public int delaySeconds;
    public File accounts = new File("stubs/accounts.txt");
    public File keyStore = new File("stubs/stub.p12");

    /** Each line printed, for the tests. */
    public final List<String> log = new CopyOnWriteArrayList<>();

    private final int[] ports = new int[5];
    private int dnsRoutePort, dnsPort;
    private final List<Closeable> sockets = new ArrayList<>();
    private final PacketStructure pack = new PacketStructure();

    /** Opens every listener on loopback, each on a free port (the BS one on bsPort where it isn't 0). */
    public void start() throws Exception {
        for (int transport = UDP; transport <= HTTP; transport++)
            ports[transport] = listen(transport, 0, "provisioning");
        dnsRoutePort = listen(dnsRouteTransport, 0, "DNS route");
        if (bsPort >= 0)
            bsPort = listen(bsTransport, bsPort, "BS");
        DatagramSocket dns = new DatagramSocket(new InetSocketAddress(HOST, 0));
        sockets.add(dns);
        dnsPort = dns.getLocalPort();
        daemon(() -> serveDns(dns));
    }

    public int port(int transport) {
        return ports[transport];
    }

    public int dnsPort() {
        return dnsPort;
    }

    public int dnsRoutePort() {
        return dnsRoutePort;
    }

    public void stop() {
        for (Closeable socket : sockets)
            try {
                socket.close();
            } catch (IOException ignored) {
            }
    }

    /** The address in the encoded form that the answers and TXT records carry. */
    public static String encoded(int transport, int port) {
        byte[] digits = IpPortEncoding.createIpPortProtocol(HOST, port, transport).getBytes();
        IpPortEncoding.encodeNumber(digits);
        return new String(digits);
    }

    private int listen(int transport, int port, String role) throws Exception {
        String via = TRANSPORT_NAMES[transport] + " " + role;
        if (transport == UDP) {
            DatagramSocket socket = new DatagramSocket(new InetSocketAddress(HOST, port));
            sockets.add(socket);
            daemon(() -> serveUdp(socket, via, role));
            return socket.getLocalPort();
        }
        ServerSocket server = transport == SSL ? tls().getServerSocketFactory().createServerSocket()
                : new ServerSocket();
        server.bind(new InetSocketAddress(HOST, port));
        sockets.add(server);
        daemon(() -> {
            while (!server.isClosed())
                try {
                    Socket client = server.accept();
                    daemon(() -> serveStream(client, transport == HTTP, via, role));
                } catch (IOException e) {
                    return;
                }
        });
        return server.getLocalPort();
    }

    private SSLContext tls() throws Exception {
        char[] password = "stubpass".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    private void serveUdp(DatagramSocket socket, String via, String role) {
        byte[] buffer = new byte[8192];
        while (!socket.isClosed())
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                socket.receive(request);
                byte[] answer = answer(Arrays.copyOf(buffer, request.getLength()), via, role);
                if (answer != null)
                    socket.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
    }

    private void serveStream(Socket client, boolean http, String via, String role) {
        try (Socket socket = client) {
            socket.setSoTimeout(10000);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            if (!http) {
                byte[] request = new byte[in.readUnsignedShort()];
                in.readFully(request);
                byte[] answer = answer(request, via, role);
                if (answer != null) {
                    DataOutputStream data = new DataOutputStream(out);
                    data.writeShort(answer.length);
                    data.write(answer);
                }
                return;
            }
            int length = 0;
            for (String line; !(line = readLine(in)).isEmpty(); )
                if (line.toLowerCase().startsWith("content-length:"))
                    length = Integer.parseInt(line.substring(15).trim());
            byte[] request = new byte[length];
            in.readFully(request);
            byte[] answer = length > 0 ? answer(request, via, role) : null;
            out.write((answer == null ? "HTTP/1.0 400 Bad Request\r\n\r\n" : "HTTP/1.0 200 OK\r\n"
                    + HttpWrapUnwrap.DATA_HEADER + Base64.getEncoder().encodeToString(answer) + "\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
            print(via + ": " + e);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0)
                throw new IOException("closed in the head");
            if (c != '\r')
                line.write(c);
        }
        return line.toString("US-ASCII");
    }

    /** Decrypts the request (unwrapping a proxy packet first) and makes the encrypted answer, or null. */
    byte[] answer(byte[] request, String via, String role) {
        try {
            if (ProvisioningProxy.decrypt(request, request.length) <= 0)
                return null;
            Map<Integer, byte[]> attributes = IncomingInformation.attributes(request);
            int type = pack.twoByteToInt(request, 0);
            byte[] transaction = null;
            if (type == PROXY_REQUEST) {
                transaction = attributes.get(TRANSACTION);
                byte[] data = attributes.get(DATA);
                ProvisioningProxy.decrypt(data, data.length);
                attributes = IncomingInformation.attributes(data);
                type = pack.twoByteToInt(data, 0);
            }
            String wrapped = transaction == null ? "" : ", wrapped";
            byte[] answer;
            if (type == Information.CONFIGURATION_REQUEST_ID && attributes.containsKey(Information.DIALER_OPCODE)) {
                StringBuilder line = new StringBuilder(via + ": configuration request" + wrapped);
                for (Map.Entry<Integer, String> name : NAMES.entrySet())
                    if (attributes.containsKey(name.getKey()))
                        line.append(", ").append(name.getValue()).append('=').append(text(attributes.get(name.getKey())));
                print(line.toString());
                answer = configuration(role.equals("BS"));
                if (role.equals("provisioning"))
                    Thread.sleep(delaySeconds * 1000L);
            } else if (type == Information.CONFIGURATION_REQUEST_ID_BALANCE && attributes.containsKey(Information.DIALER_OPCODE)) {
                answer = balance(text(attributes.get(Information.PIN)), text(attributes.get(Information.ATTR_TYPE_PASSWD)), via + wrapped);
            } else {
                print(via + ": request of type " + type + " passed over");
                return null;
            }
            answer = encrypted(answer);
            return transaction == null ? answer : wrap(answer, transaction);
        } catch (RuntimeException | InterruptedException e) {
            print(via + ": request that does not parse passed over (" + e + ")");
            return null;
        }
    }

    private byte[] configuration(boolean bs) {
        byte[] msg = new byte[4096];
        pack.prepareMessage(msg, IncomingInformation.CONFIGURATION_RESPONSE_ID);
        byte[] balance = encoded(balanceTransport, ports[balanceTransport]).getBytes();
        pack.addAttribute(IncomingInformation.ATTR_BALANCE_SERVER, balance, msg);
        if (balanceProxy)
            pack.addAttribute(IncomingInformation.ATTR_BALANCE_PROXY, balance, msg);
        pack.addAttribute(IncomingInformation.ATTR_BS_ATTEMPTS, "2".getBytes(), msg);
        StringBuilder list = new StringBuilder();
        for (int transport = UDP; transport <= HTTP; transport++)
            list.append(HOST).append(':').append(ports[transport]).append(':').append(transport).append(';');
        pack.addAttribute(IncomingInformation.ATTR_SERVER_LIST, list.toString().getBytes(), msg);
        if (bsPort >= 0 && !bs)
            pack.addAttribute(IncomingInformation.ATTR_BS_SERVER, encoded(bsTransport, bsPort).getBytes(), msg);
        return msg;
    }

    private byte[] balance(String pin, String password, String via) {
        String balance = null;
        try {
            for (String line : Files.readAllLines(accounts.toPath())) {
                String[] account = line.split(",");
                if (!line.startsWith("#") && account.length == 3 && account[0].equals(pin) && account[1].equals(password))
                    balance = account[2];
            }
        } catch (IOException e) {
            print("accounts: " + e);
        }
        print(via + ": balance request, pin=" + pin + (balance == null ? ", refused" : ", balance " + balance));
        byte[] msg = new byte[1024];
        pack.prepareMessage(msg, IncomingInformation.CONFIGURATION_RESPONSE_ID_BALANCE);
        if (balance != null)
            pack.addAttribute(IncomingInformation.ATTR_BALANCE, balance.getBytes(), msg);
        else
            pack.addAttribute(IncomingInformation.ATTR_BALANCE_REFUSED, "Wrong PIN or password".getBytes(), msg);
        return msg;
    }

    private byte[] wrap(byte[] answer, byte[] transaction) {
        byte[] packet = new byte[answer.length + transaction.length + 16 + 3];
        pack.prepareMessage(packet, PROXY_SUCCESS);
        pack.addAttribute(TRANSACTION, transaction, packet);
        pack.addAttribute(DATA, answer, packet);
        return encrypted(packet);
    }

    private byte[] encrypted(byte[] msg) {
        return Arrays.copyOf(msg, ProvisioningProxy.encrypt(msg, pack.twoByteToInt(msg, 2)));
    }

    private void serveDns(DatagramSocket socket) {
        byte[] buffer = new byte[512];
        while (!socket.isClosed())
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                Message query = new Message(Arrays.copyOf(buffer, packet.getLength()));
                Record question = query.getQuestion();
                Message reply = new Message(query.getHeader().getID());
                reply.getHeader().setFlag(Flags.QR);
                reply.getHeader().setFlag(Flags.AA);
                reply.addRecord(question, Section.QUESTION);
                if (question.getType() == Type.TXT) {
                    List<String> strings = new ArrayList<>(extraTxt);
                    strings.add(encoded(dnsRouteTransport, dnsRoutePort));
                    for (String text : strings)
                        reply.addRecord(new TXTRecord(question.getName(), DClass.IN, 0, text), Section.ANSWER);
                    print("dns: TXT " + question.getName() + " " + strings);
                }
                byte[] wire = reply.toWire();
                socket.send(new DatagramPacket(wire, wire.length, packet.getSocketAddress()));
            } catch (IOException e) {
                if (socket.isClosed())
                    return;
                print("dns: " + e);
            }
    }

    private static String text(byte[] value) {
        return value == null ? "" : new String(value, StandardCharsets.UTF_8);
    }

    private void print(String line) {
        log.add(line);
        System.out.println("stub " + line);
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }
}
