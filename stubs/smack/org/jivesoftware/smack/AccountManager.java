// Stand-in for the Smack 4.0 XMPP client library (patched build the SDK was written for):
// in-band registration (jabber:iq:register) on a connected, not yet authenticated stream; the patched
// build adds the second step with the SMS verification code.
package org.jivesoftware.smack;

import java.util.Map;
import java.util.WeakHashMap;

import org.jivesoftware.smack.SmackException.NoResponseException;
import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.XMPPException.XMPPErrorException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.RawIQ;
import org.jivesoftware.smack.util.StringUtils;

public class AccountManager {
    private static final Map<XMPPConnection, AccountManager> INSTANCES =
            new WeakHashMap<XMPPConnection, AccountManager>();

    private final XMPPConnection connection;

    private AccountManager(XMPPConnection connection) {
        this.connection = connection;
    }

    public static synchronized AccountManager getInstance(XMPPConnection connection) {
        AccountManager manager = INSTANCES.get(connection);
        if (manager == null) {
            manager = new AccountManager(connection);
            INSTANCES.put(connection, manager);
        }
        return manager;
    }

    /** Registers username/password with the extra fields (e.g. name, appid, phone). */
    public void createAccount(String username, String password, Map<String, String> attributes)
            throws NoResponseException, XMPPErrorException, NotConnectedException {
        register(username, password, null, attributes);
    }

    /** 补丁：带短信验证码的第二步注册 */
    public void createAccountWithVerificationCode(String username, String password, String code,
                                                  Map<String, String> attributes)
            throws NoResponseException, XMPPErrorException, NotConnectedException {
        register(username, password, code, attributes);
    }

    private void register(String username, String password, String code, Map<String, String> attributes)
            throws NoResponseException, XMPPErrorException, NotConnectedException {
        StringBuilder query = new StringBuilder("<query xmlns='jabber:iq:register'>");
        field(query, "username", username);
        field(query, "password", password);
        // Null attributes are skipped here and the caller's map is left unchanged; Smack's own
        // createAccount puts username and password into the given map, so a null map fails there.
        if (attributes != null) {
            for (Map.Entry<String, String> e : attributes.entrySet()) {
                field(query, e.getKey(), e.getValue());
            }
        }
        if (code != null) {
            field(query, "code", code);
        }
        query.append("</query>");
        IQ request = new RawIQ(IQ.Type.SET, connection.getServiceName(), query);
        connection.createPacketCollectorAndSend(request).nextResultOrThrow();
    }

    private static void field(StringBuilder buf, String name, String value) {
        buf.append('<').append(name).append('>').append(StringUtils.escapeForXML(value))
                .append("</").append(name).append('>');
    }
}
