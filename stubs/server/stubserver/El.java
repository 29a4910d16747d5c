/*
 * Stand-in for the IM server's XML layer: one element of an XMPP stanza, and a small streaming
 * reader that hands out the stream's children one by one. Part of StandInServer.
 */
package stubserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class El {
    private static final Pattern ATTR = Pattern.compile("([\\w:.-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");

    final String name;
    final Map<String, String> attrs = new LinkedHashMap<>();
    final List<El> kids = new ArrayList<>();
    final StringBuilder text = new StringBuilder();

    El(String name) {
        this.name = name;
    }

    String attr(String key) {
        return attrs.get(key);
    }

    /** null 值表示删除该属性 */
    El set(String key, Object value) {
        if (value == null) {
            attrs.remove(key);
        } else {
            attrs.put(key, value.toString());
        }
        return this;
    }

    /**
     * Only the element's own xmlns attribute counts: a child that inherits its parent's default
     * namespace, as XML namespaces allow, reports "" here, so child(name, ns) does not find it
     * under that namespace.
     */
    String ns() {
        String ns = attrs.get("xmlns");
        return ns == null ? "" : ns;
    }

    El child(String childName) {
        for (El k : kids) {
            if (k.name.equals(childName)) {
                return k;
            }
        }
        return null;
    }

    El child(String childName, String ns) {
        for (El k : kids) {
            if (k.name.equals(childName) && k.ns().equals(ns)) {
                return k;
            }
        }
        return null;
    }

    /** 子元素的文本，没有该子元素时为 null */
    String childText(String childName) {
        El k = child(childName);
        return k == null ? null : k.text.toString().trim();
    }

    El copy() {
        El c = new El(name);
        c.attrs.putAll(attrs);
        c.text.append(text);
        for (El k : kids) {
            c.kids.add(k.copy());
        }
        return c;
    }

    String toXML() {
        StringBuilder sb = new StringBuilder();
        write(sb);
        return sb.toString();
    }

    private void write(StringBuilder sb) {
        sb.append('<').append(name);
        for (Map.Entry<String, String> a : attrs.entrySet()) {
            sb.append(' ').append(a.getKey()).append("=\"").append(esc(a.getValue())).append('"');
        }
        if (text.length() == 0 && kids.isEmpty()) {
            sb.append("/>");
            return;
        }
        // All text of an element is kept in one buffer and written before the first child, so text
        // that came between or after children in the input does not keep its place, unlike in XML
        // mixed content.
        sb.append('>').append(esc(text.toString()));
        for (El k : kids) {
            k.write(sb);
        }
        sb.append("</").append(name).append('>');
    }

    static String esc(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * An entity name other than the five predefined ones or a numeric reference is copied through
     * as written, and an '&' with no later ';' stays literal, where an XML parser rejects both.
     */
    static String unesc(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            if (semi < 0) {
                sb.append(c);
                i++;
                continue;
            }
            String ent = s.substring(i + 1, semi);
            switch (ent) {
                case "lt": sb.append('<'); break;
                case "gt": sb.append('>'); break;
                case "amp": sb.append('&'); break;
                case "quot": sb.append('"'); break;
                case "apos": sb.append('\''); break;
                default:
                    if (ent.startsWith("#x")) {
                        sb.appendCodePoint(Integer.parseInt(ent.substring(2), 16));
                    } else if (ent.startsWith("#")) {
                        sb.appendCodePoint(Integer.parseInt(ent.substring(1)));
                    } else {
                        sb.append('&').append(ent).append(';');
                    }
            }
            i = semi + 1;
        }
        return sb.toString();
    }

    /**
     * Reads an XMPP stream: next() gives the opening &lt;stream:stream&gt; (again after a
     * restart) and then each complete stanza; null at &lt;/stream:stream&gt; or end of input.
     */
    static final class Reader {
        private final java.io.Reader in;

        Reader(InputStream is) {
            in = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        }

        El next() throws IOException {
            Deque<El> stack = new ArrayDeque<>();
            StringBuilder sb = new StringBuilder();
            int c;
            while ((c = in.read()) != -1) {
                if (c != '<') {
                    if (!stack.isEmpty()) {
                        sb.append((char) c);
                    }
                    continue;
                }
                if (sb.length() > 0) {
                    stack.peek().text.append(unesc(sb.toString()));
                    sb.setLength(0);
                }
                StringBuilder tag = new StringBuilder();
                char quote = 0;
                while ((c = in.read()) != -1) {
                    if (quote != 0) {
                        if (c == quote) {
                            quote = 0;
                        }
                    } else if (c == '"' || c == '\'') {
                        quote = (char) c;
                    } else if (c == '>') {
                        break;
                    }
                    tag.append((char) c);
                }
                if (c == -1) {
                    return null;
                }
                String t = tag.toString();
                // Everything from "<?" or "<!" to the next '>' outside quotes is dropped, where an
                // XML parser would keep a CDATA section's content as text.
                if (t.startsWith("?") || t.startsWith("!")) {
                    continue;
                }
                if (t.startsWith("/")) {
                    if (stack.isEmpty()) {
                        return null;
                    }
                    El done = stack.pop();
                    if (stack.isEmpty()) {
                        return done;
                    }
                    continue;
                }
                boolean empty = t.endsWith("/");
                if (empty) {
                    t = t.substring(0, t.length() - 1);
                }
                El e = parseTag(t.trim());
                if (e.name.equals("stream:stream")) {
                    return e;
                }
                if (!stack.isEmpty()) {
                    stack.peek().kids.add(e);
                }
                if (!empty) {
                    stack.push(e);
                } else if (stack.isEmpty()) {
                    return e;
                }
            }
            return null;
        }

        private static El parseTag(String t) {
            int sp = 0;
            while (sp < t.length() && !Character.isWhitespace(t.charAt(sp))) {
                sp++;
            }
            El e = new El(t.substring(0, sp));
            Matcher m = ATTR.matcher(t.substring(sp));
            while (m.find()) {
                e.attrs.put(m.group(1), unesc(m.group(2) != null ? m.group(2) : m.group(3)));
            }
            return e;
        }
    }
}
