// Stand-in for the Smack 4.0 XMPP client library (patched build the SDK was written for):
// creates the one-to-one chats of a connection.
package org.jivesoftware.smack;

import java.util.Map;
import java.util.WeakHashMap;

import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.packet.Message;

public class ChatManager {
    private static final Map<XMPPConnection, ChatManager> INSTANCES =
            new WeakHashMap<XMPPConnection, ChatManager>();

    private final XMPPConnection connection;

    private ChatManager(XMPPConnection connection) {
        this.connection = connection;
    }

    public static synchronized ChatManager getInstanceFor(XMPPConnection connection) {
        ChatManager manager = INSTANCES.get(connection);
        if (manager == null) {
            manager = new ChatManager(connection);
            INSTANCES.put(connection, manager);
        }
        return manager;
    }

    /**
     * A chat with userJID. The stand-in sends only: incoming messages reach packet listeners, not
     * the chat's listener (the SDK passes null).
     */
    public Chat createChat(String userJID, MessageListener listener) {
        return new Chat(this, userJID);
    }

    void sendMessage(Message message) throws NotConnectedException {
        connection.sendPacket(message);
    }
}
