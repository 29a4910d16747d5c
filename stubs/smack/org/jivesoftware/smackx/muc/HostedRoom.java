// Stand-in for the Smack 4.0 XMPP client library (patched build the SDK was written for):
// a room listed by disco#items on the MUC service.
package org.jivesoftware.smackx.muc;

public class HostedRoom {
    private final String jid;
    private final String name;

    HostedRoom(String jid, String name) {
        this.jid = jid;
        this.name = name;
    }

    public String getJid() {
        return jid;
    }

    public String getName() {
        return name;
    }
}
