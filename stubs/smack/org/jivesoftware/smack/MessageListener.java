// Stand-in for the Smack 4.0 XMPP client library (patched build the SDK was written for):
// listener type of ChatManager.createChat.
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.Message;

public interface MessageListener {

    void processMessage(Chat chat, Message message);
}
