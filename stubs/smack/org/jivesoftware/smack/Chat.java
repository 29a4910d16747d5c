// Stand-in for the Smack 4.0 XMPP client library (patched build the SDK was written for):
// a one-to-one chat: sendMessage addresses the message to the participant as type chat.
package org.jivesoftware.smack;

import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.packet.Message;

public class Chat {
    private final ChatManager chatManager;
    private final String participant;

    Chat(ChatManager chatManager, String participant) {
        this.chatManager = chatManager;
        this.participant = participant;
    }

    public void sendMessage(Message message) throws NotConnectedException {
        message.setTo(participant);
        message.setType(Message.Type.chat);
        chatManager.sendMessage(message);
    }
}
