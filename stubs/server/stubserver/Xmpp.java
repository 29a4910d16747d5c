/*
 * Stand-in for the chat product's XMPP server (service "im.local", MUC "conference.im.local"):
 * one instance per client connection, plus the server's state in memory (accounts, sessions,
 * offline messages, rooms, history kept for the history server). It answers the stanzas that the
 * chat SDK and its XMPP client library send. Part of StandInServer.
 */
package stubserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

final class Xmpp implements Runnable {
    static final String SERVICE = "im.local";
    static final String MUC = "conference." + SERVICE;
    private static final String STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";
    private static final String MUC_USER = "http://jabber.org/protocol/muc#user";
    /** 注册、换号验证码短信的发送号码（不同于 app 后台的 10658203） */
    static final String IM_SMS_FROM = "10657000";

    /** 所有状态都由这把锁保护，每个 stanza 在锁内处理 */
    static final Object LOCK = new Object();

    private static final class Account {
        String pass, nick, phone;
    }

    private static final class Room {
        final String id;
        String owner, name = "", desc = "";
        boolean configured;
        /** node -> "id nick"（含群主） */
        final Map<String, String> members = new LinkedHashMap<>();

        Room(String id) {
            this.id = id;
        }

        String jid() {
            return id + "@" + MUC;
        }
    }

    /** 一条历史记录：chat 时 a、b 为发送方、接收方 node；群聊时 a 为群 id；已读回执时 a 发送方、b 对方 */
    private static final class Rec {
        final long guid;
        final String a, b, xml;

        Rec(long guid, String a, String b, String xml) {
            this.guid = guid;
            this.a = a;
            this.b = b;
            this.xml = xml;
        }
    }

    private static final Map<String, Account> accounts = new HashMap<>();
    /** 等待验证码的注册：node -> {phone, code} */
    private static final Map<String, String[]> pendingRegs = new HashMap<>();
    /** 等待验证码的换号：node -> {phone, code} */
    private static final Map<String, String[]> pendingPhones = new HashMap<>();
    private static final Map<String, Room> rooms = new LinkedHashMap<>();
    private static final List<Xmpp> sessions = new ArrayList<>();
    private static final Map<String, List<String>> offline = new HashMap<>();
    private static final List<Rec> chats = new ArrayList<>();
    private static final List<Rec> groupChats = new ArrayList<>();
    private static final List<Rec> readReceipts = new ArrayList<>();
    private static long lastGuid;

    private final Socket sock;
    private final OutputStream out;
    private boolean headerSent;
    /** 认证后的 node（如 123456ab_alice），资源在 bind 后才有 */
    private String node, res;
    private boolean receipts, available;

    private Xmpp(Socket sock) throws IOException {
        this.sock = sock;
        this.out = sock.getOutputStream();
    }

    static void listen(final ServerSocket server) {
        daemon(() -> {
            while (true) {
                try {
                    daemon(new Xmpp(server.accept()));
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            }
        });
    }

    static void daemon(Runnable r) {
        Thread t = new Thread(r, "stand-in");
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void run() {
        try {
            El.Reader reader = new El.Reader(sock.getInputStream());
            El e;
            while ((e = reader.next()) != null) {
                synchronized (LOCK) {
                    handle(e);
                }
            }
            send("</stream:stream>");
        } catch (Exception e) {
            if (!sock.isClosed()) {
                e.printStackTrace();
            }
        } finally {
            close();
        }
    }

    private void close() {
        synchronized (LOCK) {
            sessions.remove(this);
        }
        try {
            sock.close();
        } catch (IOException ignored) {
        }
    }

    private void send(String xml) {
        synchronized (out) {
            try {
                out.write(xml.getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                try {
                    sock.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private String jid() {
        return node + "@" + SERVICE + "/" + res;
    }

    private static String bare(String n) {
        return n + "@" + SERVICE;
    }

    /** jid 的 node 部分（小写）；没有 @ 时为 null */
    private static String local(String jid) {
        int at = jid == null ? -1 : jid.indexOf('@');
        return at < 0 ? null : jid.substring(0, at).toLowerCase();
    }

    private static String domain(String jid) {
        String d = jid.substring(jid.indexOf('@') + 1);
        int slash = d.indexOf('/');
        return slash < 0 ? d : d.substring(0, slash);
    }

    private static String resource(String jid) {
        int slash = jid.indexOf('/');
        return slash < 0 ? null : jid.substring(slash + 1);
    }

    private static String now() {
        return String.valueOf(System.currentTimeMillis());
    }

    private static String code(int digits) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digits; i++) {
            sb.append(ThreadLocalRandom.current().nextInt(10));
        }
        return sb.toString();
    }

    /** 发给该 node 所有已上线（发过初始 presence）的会话；返回是否有人收到 */
    private static boolean toOnline(String n, String xml) {
        boolean sent = false;
        for (Xmpp s : sessions) {
            if (s.available && n.equals(s.node)) {
                s.send(xml);
                sent = true;
            }
        }
        return sent;
    }

    private void handle(El e) {
        switch (e.name) {
            case "stream:stream":
                openStream();
                break;
            case "auth":
                auth(e);
                break;
            case "iq":
                if (!"result".equals(e.attr("type")) && !"error".equals(e.attr("type"))) {
                    iq(e);
                }
                break;
            case "presence":
                if (node != null) {
                    presence(e);
                }
                break;
            case "message":
                if (node != null && e.attr("to") != null) {
                    message(e);
                }
                break;
            default:
                break;
        }
    }

    private void openStream() {
        // Only PLAIN and in-band registration are offered before authentication, and no STARTTLS
        // feature is advertised at any stage. RFC 6120 requires servers to support TLS, so clients
        // connecting to this stub always run unencrypted.
        String features = node == null
                ? "<mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>PLAIN</mechanism></mechanisms>"
                + "<register xmlns='http://jabber.org/features/iq-register'/>"
                : "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/>";
        // 流重启时不再发 XML 声明
        send((headerSent ? "" : "<?xml version='1.0' encoding='UTF-8'?>")
                + "<stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' from='"
                + SERVICE + "' id='" + Long.toHexString(ThreadLocalRandom.current().nextLong() >>> 1)
                + "' version='1.0'><stream:features>" + features + "</stream:features>");
        headerSent = true;
    }

    /** SASL PLAIN: authzid \0 authcid \0 password */
    private void auth(El e) {
        // The authzid in p[0] is ignored, and anything after '@' in the authcid is dropped. The
        // password is compared as plain text. RFC 4616 has a server check that a supplied authzid
        // differing from the authcid is authorized, and this stub never checks it.
        String[] p = new String(Base64.getDecoder().decode(e.text.toString().trim()), StandardCharsets.UTF_8)
                .split("\0", -1);
        String n = p.length == 3 ? p[1].split("@")[0].toLowerCase() : "";
        Account a = accounts.get(n);
        if (a != null && a.pass.equals(p[2])) {
            node = n;
            send("<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>");
        } else {
            send("<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/></failure>");
        }
    }

    // ---------------------------------------------------------------- IQ

    private void result(El iq, String child) {
        String from = iq.attr("to") == null ? SERVICE : iq.attr("to");
        send("<iq type='result' id='" + El.esc(iq.attr("id")) + "' from='" + El.esc(from) + "'"
                + (res == null ? "" : " to='" + El.esc(jid()) + "'") + ">" + (child == null ? "" : child) + "</iq>");
    }

    private void error(El iq, String type, String condition, String text) {
        String from = iq.attr("to") == null ? SERVICE : iq.attr("to");
        send("<iq type='error' id='" + El.esc(iq.attr("id")) + "' from='" + El.esc(from) + "'>" + errorXml(type, condition, text) + "</iq>");
    }

    private static String errorXml(String type, String condition, String text) {
        return "<error type='" + type + "'><" + condition + " xmlns='" + STANZAS + "'/>"
                + (text == null ? "" : "<text xmlns='" + STANZAS + "'>" + text + "</text>") + "</error>";
    }

    private void iq(El e) {
        El q = e.kids.isEmpty() ? null : e.kids.get(0);
        String ns = q == null ? "" : q.ns();
        if (ns.equals("jabber:iq:register")) {
            register(e, q);
            return;
        }
        if (node == null) {
            error(e, "auth", "not-authorized", null);
            return;
        }
        boolean set = "set".equals(e.attr("type"));
        switch (ns) {
            case "urn:ietf:params:xml:ns:xmpp-bind":
                bind(e, q);
                break;
            case "urn:ietf:params:xml:ns:xmpp-session":
                result(e, null);
                break;
            case "urn:cmcc:xmpp:receipts":
                receipts = true;
                result(e, null);
                break;
            case "vcard-temp":
                vcard(e, q, set);
                break;
            case "cmcc:iq:phone":
                phone(e, q);
                break;
            case "http://jabber.org/protocol/disco#items":
                discoItems(e);
                break;
            case "http://jabber.org/protocol/disco#info":
                discoInfo(e);
                break;
            case "http://jabber.org/protocol/muc#owner":
                owner(e, q, set);
                break;
            case "http://jabber.org/protocol/muc#admin":
                admin(e, q, set);
                break;
            case "set-natural-name":
                rename(e, q);
                break;
            default:
                error(e, "cancel", "service-unavailable", null);
        }
    }

    private void bind(El e, El q) {
        String r = q.childText("resource");
        if (r == null || r.isEmpty()) {
            // When the client names no resource, this stub binds the fixed resource "Smack". RFC
            // 6120 has the server generate one instead. Two such sessions for the same node
            // therefore conflict, and the older one is closed.
            r = "Smack";
        }
        // 同一完整 JID 再次绑定：旧会话收到 conflict 流错误后被关闭
        for (Xmpp o : new ArrayList<>(sessions)) {
            if (o != this && node.equals(o.node) && r.equals(o.res)) {
                sessions.remove(o);
                o.send("<stream:error><conflict xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error></stream:stream>");
                o.close();
            }
        }
        res = r;
        sessions.add(this);
        result(e, "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>" + El.esc(jid()) + "</jid></bind>");
    }

    private static String phoneOwner(String phone) {
        for (Map.Entry<String, Account> a : accounts.entrySet()) {
            if (phone.equals(a.getValue().phone)) {
                return a.getKey();
            }
        }
        return null;
    }

    /** 带内注册：无 phone 直接建号；有 phone 时先发 4 位验证码，带 code 的第二步才建号 */
    private void register(El e, El q) {
        String user = q.childText("username"), app = q.childText("appid"), pass = q.childText("password");
        String phone = q.childText("phone"), code = q.childText("code"), name = q.childText("name");
        if (user == null || !user.matches("\\w+") || app == null || !app.matches("\\w+") || pass == null) {
            error(e, "modify", "not-acceptable", "1003");
            return;
        }
        String n = (app + "_" + user).toLowerCase();
        if (accounts.containsKey(n)) {
            error(e, "cancel", "conflict", "1005");
            return;
        }
        if (phone != null && phoneOwner(phone) != null) {
            error(e, "cancel", "conflict", "1004");
            return;
        }
        if (phone != null && code == null) {
            String c = code(4);
            pendingRegs.put(n, new String[]{phone, c});
            StandInServer.sms(IM_SMS_FROM, phone, "您的注册验证码" + c + "。");
            result(e, null);
            return;
        }
        if (phone != null) {
            String[] p = pendingRegs.get(n);
            if (p == null || !p[0].equals(phone) || !p[1].equals(code)) {
                error(e, "modify", "not-acceptable", "1002");
                return;
            }
            pendingRegs.remove(n);
        }
        Account a = new Account();
        a.pass = pass;
        a.nick = name == null || name.isEmpty() ? user : name;
        a.phone = phone;
        accounts.put(n, a);
        result(e, null);
    }

    private void vcard(El e, El q, boolean set) {
        String to = e.attr("to");
        Account a = accounts.get(to == null || local(to) == null ? node : local(to));
        if (a == null) {
            error(e, "cancel", "item-not-found", null);
        } else if (set) {
            String nick = q.childText("NICKNAME");
            if (nick != null) {
                accounts.get(node).nick = nick;
            }
            result(e, null);
        } else {
            result(e, "<vCard xmlns='vcard-temp'><NICKNAME>" + El.esc(a.nick) + "</NICKNAME><TEL><NUMBER>"
                    + El.esc(a.phone) + "</NUMBER></TEL></vCard>");
        }
    }

    /** 换手机号：先只带 phone 要验证码，再带 phone + code 确认 */
    private void phone(El e, El q) {
        String phone = q.childText("phone"), code = q.childText("code");
        String ownerNode = phone == null ? null : phoneOwner(phone);
        if (phone == null || ownerNode != null && !ownerNode.equals(node)) {
            error(e, "cancel", "conflict", "1004");
        } else if (code == null) {
            String c = code(4);
            pendingPhones.put(node, new String[]{phone, c});
            StandInServer.sms(IM_SMS_FROM, phone, "您的换号验证码" + c + "。");
            result(e, null);
        } else {
            String[] p = pendingPhones.get(node);
            if (p == null || !p[0].equals(phone) || !p[1].equals(code)) {
                error(e, "modify", "not-acceptable", "1002");
            } else {
                pendingPhones.remove(node);
                accounts.get(node).phone = phone;
                result(e, null);
            }
        }
    }

    // ---------------------------------------------------------------- MUC

    private static Room room(String jid) {
        return jid != null && jid.contains("@") && domain(jid).equals(MUC) ? rooms.get(local(jid)) : null;
    }

    private void discoItems(El e) {
        StringBuilder sb = new StringBuilder("<query xmlns='http://jabber.org/protocol/disco#items'>");
        if (MUC.equals(e.attr("to"))) {
            for (Room r : rooms.values()) {
                if (r.members.containsKey(node)) {
                    sb.append("<item jid='").append(r.jid()).append("' name='").append(El.esc(r.name)).append("'/>");
                }
            }
        }
        result(e, sb.append("</query>").toString());
    }

    private void discoInfo(El e) {
        Room r = room(e.attr("to"));
        if (r == null) {
            error(e, "cancel", "item-not-found", null);
            return;
        }
        result(e, "<query xmlns='http://jabber.org/protocol/disco#info'><identity category='conference' type='text' name='"
                + El.esc(r.name) + "'/><feature var='http://jabber.org/protocol/muc'/><feature var='muc_membersonly'/>"
                + "<feature var='muc_persistent'/><x xmlns='jabber:x:data' type='result'>"
                + field("FORM_TYPE", "hidden", "http://jabber.org/protocol/muc#roominfo")
                + field("muc#roominfo_description", null, r.desc) + field("muc#roominfo_subject", null, "")
                + "</x></query>");
    }

    private static String field(String var, String type, String... values) {
        StringBuilder sb = new StringBuilder("<field var='").append(var).append("'");
        if (type != null) {
            sb.append(" type='").append(type).append("'");
        }
        sb.append('>');
        for (String v : values) {
            sb.append("<value>").append(El.esc(v)).append("</value>");
        }
        return sb.append("</field>").toString();
    }

    private static String configForm(Room r) {
        StringBuilder sb = new StringBuilder("<x xmlns='jabber:x:data' type='form'><title>Room configuration</title>")
                .append(field("FORM_TYPE", "hidden", "http://jabber.org/protocol/muc#roomconfig"))
                .append(field("muc#roomconfig_roomname", "text-single", r.name))
                .append(field("muc#roomconfig_roomdesc", "text-single", r.desc));
        List<String> jids = new ArrayList<>();
        for (Map.Entry<String, String> m : r.members.entrySet()) {
            if (!m.getKey().equals(r.owner)) {
                jids.add(bare(m.getKey()) + "/" + m.getValue());
            }
        }
        sb.append(field("muc#roomconfig_roommembers", "jid-multi", jids.toArray(new String[0])));
        String[] flags = {"muc#roomconfig_moderatedroom", "0", "muc#roomconfig_persistentroom", "1",
                "muc#roomconfig_membersonly", "1", "muc#roomconfig_allowinvites", "1", "muc#roomconfig_publicroom", "0",
                "muc#roomconfig_isdiscussionroom", "1", "muc#roomconfig_changesubject", "1",
                "muc#roomconfig_enablelogging", "1", "x-muc#roomconfig_canchangenick", "0",
                "x-muc#roomconfig_registration", "0"};
        for (int i = 0; i < flags.length; i += 2) {
            sb.append(field(flags[i], "boolean", flags[i + 1]));
        }
        sb.append(field("muc#roomconfig_whois", "list-single", "anyone"));
        sb.append(field("muc#roomconfig_maxusers", "list-single", "100"));
        return sb.append("</x>").toString();
    }

    /** member jid 形如 appkey_id@im.local/id nick；没有资源时用 "id 账号昵称" */
    private static void addMember(Room r, String memberJid) {
        String n = local(memberJid);
        if (n == null || n.equals(r.owner)) {
            return;
        }
        String idNick = resource(memberJid);
        if (idNick == null || idNick.isEmpty()) {
            String id = n.substring(n.indexOf('_') + 1);
            Account a = accounts.get(n);
            idNick = id + " " + (a == null ? id : a.nick);
        }
        r.members.put(n, idNick);
    }

    private void owner(El e, El q, boolean set) {
        Room r = room(e.attr("to"));
        if (r == null) {
            error(e, "cancel", "item-not-found", null);
            return;
        }
        if (!node.equals(r.owner)) {
            error(e, "auth", "forbidden", null);
            return;
        }
        if (!set) {
            result(e, "<query xmlns='http://jabber.org/protocol/muc#owner'>" + configForm(r) + "</query>");
            return;
        }
        El x = q.child("x", "jabber:x:data");
        String type = x == null ? null : x.attr("type");
        if (q.child("destroy") != null || "cancel".equals(type) && !r.configured) {
            rooms.remove(r.id);
        } else if ("submit".equals(type)) {
            for (El f : x.kids) {
                if (!f.name.equals("field")) {
                    continue;
                }
                String var = f.attr("var");
                String first = f.childText("value");
                if ("muc#roomconfig_roomname".equals(var)) {
                    r.name = first == null ? "" : first;
                } else if ("muc#roomconfig_roomdesc".equals(var)) {
                    r.desc = first == null ? "" : first;
                } else if ("muc#roomconfig_roommembers".equals(var)) {
                    for (El v : f.kids) {
                        addMember(r, v.text.toString().trim());
                    }
                }
            }
            r.configured = true;
        }
        result(e, null);
    }

    /** 群通知：from 为 room/"id nick"，无 type、无 body，发给除 except 外的在线成员 */
    private static void notice(Room r, String fromIdNick, String payload, String except) {
        String xml = "<message from='" + El.esc(r.jid() + "/" + fromIdNick) + "'>" + payload + "</message>";
        for (String m : r.members.keySet()) {
            if (!m.equals(except)) {
                toOnline(m, xml);
            }
        }
    }

    private static String itemNotice(String affiliation, String n, String idNick) {
        return "<x xmlns='" + MUC_USER + "'><item affiliation='" + affiliation + "' jid='"
                + El.esc(bare(n) + "/" + idNick) + "'/></x>";
    }

    private void admin(El e, El q, boolean set) {
        Room r = room(e.attr("to"));
        if (r == null) {
            error(e, "cancel", "item-not-found", null);
            return;
        }
        if (!r.members.containsKey(node)) {
            error(e, "auth", "forbidden", null);
            return;
        }
        if (!set) {
            El item = q.child("item");
            boolean owners = item != null && "owner".equals(item.attr("affiliation"));
            StringBuilder sb = new StringBuilder("<query xmlns='http://jabber.org/protocol/muc#admin'>");
            for (Map.Entry<String, String> m : r.members.entrySet()) {
                if (m.getKey().equals(r.owner) == owners) {
                    sb.append("<item affiliation='").append(owners ? "owner" : "member").append("' jid='")
                            .append(bare(m.getKey())).append("' nick='").append(El.esc(m.getValue())).append("'/>");
                }
            }
            result(e, sb.append("</query>").toString());
            return;
        }
        String actor = r.members.get(node);
        for (El item : q.kids) {
            String j = item.attr("jid"), n = local(j);
            if (n == null) {
                continue;
            }
            if ("member".equals(item.attr("affiliation"))) {
                addMember(r, j);
                if (r.members.containsKey(n)) {
                    notice(r, actor, itemNotice("member", n, r.members.get(n)), node);
                }
            } else if ("none".equals(item.attr("affiliation")) && r.members.containsKey(n)) {
                String leaver = r.members.remove(n);
                notice(r, leaver, itemNotice("none", n, leaver), node);
            }
        }
        result(e, null);
    }

    private void rename(El e, El q) {
        Room r = room(e.attr("to"));
        if (r == null || !r.members.containsKey(node)) {
            error(e, "auth", "forbidden", null);
            return;
        }
        String name = q.childText("name");
        r.name = name == null ? "" : name;
        result(e, null);
        notice(r, r.members.get(node), "<x xmlns='set-natural-name'><name>" + El.esc(r.name) + "</name></x>", node);
    }

    // ---------------------------------------------------------------- presence

    private void presence(El e) {
        String to = e.attr("to"), type = e.attr("type");
        if (to == null) {
            if (type == null || "available".equals(type)) {
                if (!available) {
                    available = true;
                    // 上线即投递离线期间的单聊消息
                    List<String> queued = offline.remove(node);
                    if (queued != null) {
                        for (String xml : queued) {
                            send(xml);
                        }
                    }
                }
            } else if ("unavailable".equals(type)) {
                available = false;
            }
            return;
        }
        if (to.contains("@") && domain(to).equals(MUC)) {
            mucPresence(e, to, type);
        } else if (type != null && type.matches("subscribe|subscribed|unsubscribe|unsubscribed") && local(to) != null) {
            El c = e.copy().set("from", bare(node)).set("to", bare(local(to)));
            toOnline(local(to), c.toXML());
        }
    }

    /** 进群 presence：群不存在则创建（201），已是成员则回 110，否则拒绝 */
    private void mucPresence(El e, String to, String type) {
        // Unavailable presence to a room is dropped here, so membership and other occupants are
        // untouched. Under XEP-0045 this presence makes the occupant leave the room and is
        // broadcast to the remaining occupants.
        if ("unavailable".equals(type)) {
            return;
        }
        String id = local(to), nick = resource(to);
        Room r = rooms.get(id);
        String status = "110";
        if (r == null) {
            r = new Room(id);
            r.owner = node;
            r.members.put(node, nick);
            rooms.put(id, r);
            status = "201";
        } else if (!r.members.containsKey(node)) {
            send("<presence type='error' from='" + El.esc(to) + "' to='" + El.esc(jid()) + "'>"
                    + errorXml("auth", "registration-required", null) + "</presence>");
            return;
        }
        boolean owner = node.equals(r.owner);
        send("<presence from='" + El.esc(r.jid() + "/" + nick) + "' to='" + El.esc(jid()) + "'><x xmlns='" + MUC_USER
                + "'><item affiliation='" + (owner ? "owner" : "member") + "' role='" + (owner ? "moderator" : "participant")
                + "'/><status code='" + status + "'/></x></presence>");
    }

    // ---------------------------------------------------------------- messages

    private static long guid(String s) {
        try {
            return Long.parseLong(s);
        } catch (Exception e) {
            return 0;
        }
    }

    private void message(El e) {
        String to = e.attr("to"), type = e.attr("type");
        String peer = local(to);
        if (peer == null) {
            // Messages addressed to the bare service domain are discarded without any reply. That
            // includes delivery receipts.
            return; // 发给 im.local 的送达确认（urn:cmcc:xmpp:receipts）直接丢弃
        }
        if (domain(to).equals(MUC)) {
            groupMessage(e, to);
            return;
        }
        El c = e.copy().set("from", jid());
        if (e.child("body") != null && (type == null || type.equals("chat") || type.equals("normal"))) {
            long g = ++lastGuid;
            String xml = c.set("guid", g).set("timestamp", now()).toXML();
            chats.add(new Rec(g, node, peer, xml));
            if (!toOnline(peer, xml)) {
                offline.computeIfAbsent(peer, k -> new ArrayList<>()).add(xml);
            }
            if (receipts) {
                send("<message from='" + SERVICE + "' to='" + El.esc(jid()) + "'><received xmlns='urn:xmpp:receipts' id='"
                        + El.esc(e.attr("id")) + "' type='received' guid='" + g + "'/></message>");
            }
            return;
        }
        El rc = e.child("received", "urn:xmpp:receipts");
        if (rc != null && "readed".equals(rc.attr("type"))) {
            El kept = e.copy().set("from", bare(node)).set("to", bare(peer));
            readReceipts.add(new Rec(guid(rc.attr("guid")), node, peer, kept.toXML()));
        }
        toOnline(peer, c.toXML());
    }

    private void groupMessage(El e, String to) {
        Room r = room(to);
        if (r == null || !r.members.containsKey(node)) {
            send("<message type='error' id='" + El.esc(e.attr("id")) + "' from='" + El.esc(to) + "' to='" + El.esc(jid())
                    + "'>" + errorXml("auth", "forbidden", null) + "</message>");
            return;
        }
        long g = ++lastGuid;
        El c = e.copy().set("from", r.jid() + "/" + r.members.get(node)).set("to", null)
                .set("guid", g).set("timestamp", now());
        String xml = c.toXML();
        if (e.child("body") != null) {
            groupChats.add(new Rec(g, r.id, null, xml));
        }
        for (String m : r.members.keySet()) {
            if (!m.equals(node)) {
                toOnline(m, xml);
            }
        }
        El echo = c.set("to", jid());
        El x = new El("x").set("xmlns", MUC_USER);
        x.kids.add(new El("status").set("code", "100"));
        echo.kids.add(x);
        send(echo.toXML());
    }

    // ---------------------------------------------------------------- for the HTTP side

    /** 断开某个 node 的全部会话（不发流错误），供重连测试用 */
    static void drop(String n) {
        List<Xmpp> gone = new ArrayList<>();
        synchronized (LOCK) {
            for (Xmpp s : sessions) {
                if (s.node != null && s.node.equals(n.toLowerCase())) {
                    gone.add(s);
                }
            }
            sessions.removeAll(gone);
        }
        for (Xmpp s : gone) {
            s.close();
        }
    }

    /** 用户名为 user 的 IM 账号昵称（任一 app key 下）；没有时为 null */
    static String nickOfUser(String user) {
        synchronized (LOCK) {
            for (Map.Entry<String, Account> a : accounts.entrySet()) {
                if (a.getKey().endsWith("_" + user.toLowerCase())) {
                    return a.getValue().nick;
                }
            }
        }
        return null;
    }

    /** 公众号系统消息：发给 node（或任一 app key 下用户名为 to 的账号）的所有在线会话 */
    static int publicAccount(String to, String content) {
        String id = "pub" + System.currentTimeMillis();
        String inner = "<xml><media_type>text</media_type><msgid>" + id + "</msgid><text>" + El.esc(content) + "</text></xml>";
        String body = "<msg><msg_content>" + El.esc(inner) + "</msg_content></msg>";
        int count = 0;
        synchronized (LOCK) {
            for (Xmpp s : sessions) {
                String t = to.toLowerCase();
                if (s.available && (s.node.equals(t) || s.node.endsWith("_" + t))) {
                    s.send("<message from='news@pubacct." + SERVICE + "' to='" + El.esc(s.jid()) + "' type='chat' id='" + id
                            + "' timestamp='" + now() + "'><body>" + El.esc(body) + "</body></message>");
                    count++;
                }
            }
        }
        return count;
    }

    private static long num(Object v, long def) {
        try {
            return Long.parseLong(String.valueOf(v));
        } catch (Exception e) {
            return def;
        }
    }

    /** 历史服务：selectchat / selectgroup / selectreceived，返回消息 XML 串 */
    static List<String> history(String kind, Map<String, Object> j) {
        String from = String.valueOf(j.get("from")).toLowerCase();
        String to = j.get("to") == null ? null : String.valueOf(j.get("to")).toLowerCase();
        List<String> out = new ArrayList<>();
        synchronized (LOCK) {
            if (kind.equals("selectreceived")) {
                for (Rec r : readReceipts) {
                    if (r.b.equals(from) && (to == null || r.a.equals(to))) {
                        out.add(r.xml);
                    }
                }
                return out;
            }
            List<Rec> l = new ArrayList<>();
            if (kind.equals("selectchat")) {
                for (Rec r : chats) {
                    if (r.a.equals(from) && r.b.equals(to) || r.a.equals(to) && r.b.equals(from)) {
                        l.add(r);
                    }
                }
            } else {
                // group 可能带 app key 前缀（appkey_群id），群 id 本身不含 "_"
                String g = String.valueOf(j.get("group")).toLowerCase();
                g = g.substring(g.lastIndexOf('_') + 1);
                for (Rec r : groupChats) {
                    if (r.a.equals(g)) {
                        l.add(r);
                    }
                }
            }
            long begin = num(j.get("begin"), 0), end = num(j.get("end"), 0), limit = num(j.get("limit"), 100);
            boolean reverse = "1".equals(String.valueOf(j.get("direction")));
            boolean include = "1".equals(String.valueOf(j.get("includebegin")));
            if (reverse) {
                Collections.reverse(l);
            }
            for (Rec r : l) {
                // 正序取 begin 之后、end 之前的；逆序取 begin 之前、end 之后的
                long d = reverse ? -1 : 1;
                if (begin > 0 && (include ? d * (r.guid - begin) < 0 : d * (r.guid - begin) <= 0)) {
                    continue;
                }
                if (end > 0 && (include ? d * (end - r.guid) < 0 : d * (end - r.guid) <= 0)) {
                    continue;
                }
                if (out.size() < limit) {
                    out.add(r.xml);
                }
            }
        }
        return out;
    }
}
