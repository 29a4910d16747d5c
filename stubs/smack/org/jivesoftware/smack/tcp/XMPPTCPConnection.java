// Stand-in for the Smack 4.0 XMPP client library (patched build the SDK was written for):
// XMPP over a plain TCP socket (no TLS): stream open, SASL PLAIN, resource bind, session, and a
// reader thread that parses the server's stream with org.xmlpull and dispatches the stanzas.
package org.jivesoftware.smack.tcp;

import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import org.apache.harmony.javax.security.sasl.SaslException;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.SmackException.NoResponseException;
import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.XMPPException.StreamErrorException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RawIQ;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.XmlNode;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class XMPPTCPConnection extends XMPPConnection {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int TIMEOUT = (int) PacketCollector.DEFAULT_REPLY_TIMEOUT;

    private volatile Socket socket;
    private volatile Writer writer;
    private final Object writeLock = new Object();

    // 读线程与 connect/login 之间的交接，受 sync 保护
    private final Object sync = new Object();
    private boolean featuresReceived;
    private volatile boolean sessionFeature;
    private boolean saslDone;
    private String saslFailure;
    private Exception readerError;

    public XMPPTCPConnection(ConnectionConfiguration config) {
        super(config);
    }

    /** Opens the socket and the stream, waits for the stream features. TCP failure: ConnectionException. */
    @Override
    public synchronized void connect() throws SmackException, IOException, XMPPException {
        if (connected) {
            return;
        }
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(config.getHost(), config.getPort()), TIMEOUT);
        } catch (IOException e) {
            throw new SmackException.ConnectionException(e);
        }
        synchronized (sync) {
            featuresReceived = false;
            readerError = null;
        }
        socket = s;
        writer = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), UTF8));
        final XmlPullParser parser = newParser(s.getInputStream());
        Thread reader = new Thread(() -> readPackets(parser), "Smack Packet Reader");
        reader.setDaemon(true);
        reader.start();
        try {
            openStream();
            awaitFeatures();
        } catch (SmackException | IOException | XMPPException e) {
            shutdown();
            throw e;
        }
        connected = true;
        notifyConnected();
    }

    /** SASL PLAIN, stream restart, bind, session, initial presence; fires authenticated. */
    @Override
    public synchronized void login(String username, String password, String resource)
            throws XMPPException, SmackException, SaslException, IOException {
        if (!connected) {
            throw new NotConnectedException();
        }
        // Calling login again after authentication returns silently in this stub, unlike Smack,
        // which throws AlreadyLoggedInException.
        if (authenticated) {
            return;
        }
        synchronized (sync) {
            saslDone = false;
            saslFailure = null;
            featuresReceived = false;
        }
        // This stub always uses SASL PLAIN, with an empty authorization identity, and does not
        // check whether the server offered that mechanism, unlike Smack, which picks a mechanism
        // from those the server's features list.
        byte[] plain = ("\0" + username + "\0" + password).getBytes(UTF8);
        write("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>"
                + Base64.getEncoder().encodeToString(plain) + "</auth>");
        synchronized (sync) {
            await(() -> saslDone);
            if (saslFailure != null) {
                throw new SASLErrorException("PLAIN", saslFailure);
            }
        }
        // the reader has already switched to a fresh parser for the new stream
        openStream();
        awaitFeatures();
        IQ bind = new RawIQ(IQ.Type.SET, null, "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>"
                + StringUtils.escapeForXML(resource) + "</resource></bind>");
        IQ bound = createPacketCollectorAndSend(bind).nextResultOrThrow();
        String jid;
        try {
            jid = XmlNode.parse(bound.getChildElementXML()).childText("jid");
        } catch (Exception e) {
            throw new SmackException("bad bind result", e);
        }
        if (sessionFeature) {
            createPacketCollectorAndSend(new RawIQ(IQ.Type.SET, getServiceName(),
                    "<session xmlns='urn:ietf:params:xml:ns:xmpp-session'/>")).nextResultOrThrow();
        }
        loginCompleted(username, password, resource, jid);
    }

    @Override
    public void disconnect() throws NotConnectedException {
        if (!connected) {
            return;
        }
        try {
            if (authenticated) {
                write(new Presence(Presence.Type.unavailable).toXML());
            }
            write("</stream:stream>");
        } catch (IOException e) {
            // closing anyway
        }
        shutdown();
        notifyConnectionClosed();
    }

    @Override
    public void sendPacket(Packet packet) throws NotConnectedException {
        if (!connected) {
            throw new NotConnectedException();
        }
        try {
            write(packet.toXML().toString());
        } catch (IOException e) {
            connectionError(socket, e);
            throw new NotConnectedException();
        }
    }

    private void write(String xml) throws IOException {
        synchronized (writeLock) {
            Writer w = writer;
            if (w == null) {
                throw new IOException("not connected");
            }
            w.write(xml);
            w.flush();
        }
    }

    private void openStream() throws IOException {
        write("<stream:stream to='" + StringUtils.escapeForXML(getServiceName())
                + "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>");
    }

    private static XmlPullParser newParser(InputStream in) throws IOException {
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(new InputStreamReader(in, UTF8));
            return parser;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** Reader thread: one socket's stream until it ends or fails. */
    private void readPackets(XmlPullParser parser) {
        Socket s = socket;
        try {
            int event = parser.getEventType();
            while (s == socket) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if ("message".equals(name)) {
                        processPacket(PacketParserUtils.parseMessage(parser));
                    } else if ("iq".equals(name)) {
                        processPacket(PacketParserUtils.parseIQ(parser));
                    } else if ("presence".equals(name)) {
                        processPacket(PacketParserUtils.parsePresence(parser));
                    } else if ("stream".equals(name)) {
                        String from = PacketParserUtils.attr(parser, "from");
                        if (from != null) {
                            setServiceName(from);
                        }
                        connectionID = PacketParserUtils.attr(parser, "id");
                    } else if ("error".equals(name)) {
                        throw new StreamErrorException(PacketParserUtils.parseStreamError(parser));
                    } else if ("features".equals(name)) {
                        XmlNode features = XmlNode.parse(parser);
                        synchronized (sync) {
                            sessionFeature = features.child("session") != null;
                            featuresReceived = true;
                            sync.notifyAll();
                        }
                    } else if ("success".equals(name)) {
                        XmlNode.parse(parser);
                        // 服务器在新的流头之前不再发送，所以此处换上新的解析器
                        parser = newParser(s.getInputStream());
                        synchronized (sync) {
                            saslDone = true;
                            sync.notifyAll();
                        }
                    } else if ("failure".equals(name)) {
                        XmlNode failure = XmlNode.parse(parser);
                        synchronized (sync) {
                            saslFailure = failure.children.isEmpty() ? "not-authorized"
                                    : failure.children.get(0).name;
                            saslDone = true;
                            sync.notifyAll();
                        }
                    } else {
                        XmlNode.parse(parser);
                    }
                } else if (event == XmlPullParser.END_TAG && "stream".equals(parser.getName())) {
                    throw new EOFException("stream closed by server");
                } else if (event == XmlPullParser.END_DOCUMENT) {
                    throw new EOFException("connection closed by server");
                }
                event = parser.next();
            }
        } catch (Exception e) {
            connectionError(s, e);
        }
    }

    /** The socket s failed: close it, wake waiting calls, and (if it was connected) fire connectionClosedOnError. */
    private void connectionError(Socket s, Exception e) {
        boolean wasConnected;
        synchronized (sync) {
            if (s != socket || s == null) {
                return;
            }
            wasConnected = connected;
            readerError = e;
            shutdown();
        }
        if (wasConnected) {
            notifyConnectionClosedOnError(e);
        }
    }

    /** Closes the socket and wakes calls waiting in await. */
    private void shutdown() {
        Socket s;
        synchronized (sync) {
            s = socket;
            socket = null;
            connected = false;
            authenticated = false;
            if (readerError == null) {
                readerError = new NotConnectedException();
            }
            sync.notifyAll();
        }
        writer = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private void awaitFeatures() throws XMPPException, SmackException, IOException {
        synchronized (sync) {
            await(() -> featuresReceived);
        }
    }

    /** Waits (holding sync) until the condition holds; reader failure or timeout throws. */
    private void await(BooleanSupplier condition) throws XMPPException, SmackException, IOException {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!condition.getAsBoolean() && readerError == null) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                throw new NoResponseException();
            }
            try {
                sync.wait(left);
            } catch (InterruptedException e) {
                throw new SmackException(e);
            }
        }
        if (!condition.getAsBoolean()) {
            Exception e = readerError;
            if (e instanceof XMPPException) {
                throw (XMPPException) e;
            } else if (e instanceof SmackException) {
                throw (SmackException) e;
            } else if (e instanceof IOException) {
                throw (IOException) e;
            }
            throw new SmackException(e);
        }
    }
}
