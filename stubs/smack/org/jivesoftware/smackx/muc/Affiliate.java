// Stand-in for the Smack 4.0 XMPP client library (patched build the SDK was written for):
// an owner/member of a room as listed by muc#admin.
package org.jivesoftware.smackx.muc;

public class Affiliate {
    private final String jid;
    private final String nick;

    Affiliate(String jid, String nick) {
        this.jid = jid;
        this.nick = nick;
    }

    public String getJid() {
        return jid;
    }

    public String getNick() {
        return nick;
    }
}
