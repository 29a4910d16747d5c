// Stand-in for the Smack 4.0 XMPP client library (patched build the SDK was written for):
// disco#info of a room; the patched build adds getRoomName() (the identity's name).
package org.jivesoftware.smackx.muc;

public class RoomInfo {
    private final String roomName;
    private final String description;
    private final String subject;

    RoomInfo(String roomName, String description, String subject) {
        this.roomName = roomName;
        this.description = description;
        this.subject = subject;
    }

    public String getRoomName() {
        return roomName;
    }

    public String getDescription() {
        return description;
    }

    public String getSubject() {
        return subject;
    }
}
