/*
 * Stand-in for the servers that the chat SDK and the app talk to, all on 127.0.0.1 with state in
 * memory:
 *  - the chat product's IM server: the port adapter (/imadapter), the file server (/pafs), the
 *    history server (/hms) over HTTP on port 80, and the XMPP server with MUC on port 5222
 *    (class Xmpp);
 *  - the app's web backend (/shlf.mobile, /app.mobile): weather from weather.json with one image
 *    per kind in weather/, SMS code login;
 *  - an SMS gateway: every SMS sent lands in an outbox read by GET /sms?phone=...;
 *  - the public account: POST /pubacct?to=USER sends a system message to that user's sessions.
 * Tests call startOnce(); a standalone run is main().
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInServer {
    public static final String HOST = "127.0.0.1";
    public static final int HTTP_PORT = 80;
    public static final int XMPP_PORT = 5222;
    /** app 后台验证码短信的发送号码（Login 只认这个号码） */
    static final String BACKEND_SMS_FROM = "10658203";

    private static boolean started;

    /** 上传的文件：存储名 -> 内容 */
    private static final Map<String, byte[]> files = new HashMap<>();
    private static int fileCount;
    /** 短信发件箱：手机号 -> [{from, body}]，按发送先后 */
    private static final Map<String, List<Map<String, Object>>> outbox = new HashMap<>();
    /** 后台登录：手机号 -> 最近发出的 6 位验证码；以及用验证码登录过的手机号 */
    private static final Map<String, String> verifyCodes = new HashMap<>();
    private static final Set<String> loggedIn = new HashSet<>();

    private StandInServer() {
    }

    /** 启动 HTTP（80）与 XMPP（5222）；同一 JVM 内只启动一次，返回时两个端口都已在监听 */
    public static synchronized void startOnce() throws IOException {
        if (started) {
            return;
        }
        InetAddress host = InetAddress.getByName(HOST);
        HttpServer http = HttpServer.create(new InetSocketAddress(host, HTTP_PORT), 50);
        http.createContext("/", StandInServer::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-http");
            t.setDaemon(true);
            return t;
        }));
        ServerSocket xmpp = new ServerSocket(XMPP_PORT, 50, host);
        http.start();
        Xmpp.listen(xmpp);
        started = true;
    }

    /** 断开某个用户 node（如 "123456ab_alice"）的全部 XMPP 会话，客户端会看到连接中断 */
    public static void dropSessions(String node) {
        Xmpp.drop(node);
    }

    public static void main(String[] args) throws Exception {
        startOnce();
        System.out.println("stand-in servers on " + HOST + ": HTTP port " + HTTP_PORT + ", XMPP port " + XMPP_PORT
                + " (service " + Xmpp.SERVICE + ")");
        Thread.currentThread().join();
    }

    /** 发一条短信：进入发件箱 */
    static void sms(String from, String phone, String body) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("from", from);
        m.put("body", body);
        synchronized (outbox) {
            outbox.computeIfAbsent(phone, k -> new ArrayList<>()).add(m);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private static void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            byte[] body = x.getRequestBody().readAllBytes();
            String type = x.getRequestHeaders().getFirst("Content-Type");
            // 表单字段与查询参数合在一起，同名时以查询参数为准
            Map<String, String> p = type == null || type.contains("urlencoded")
                    ? form(new String(body, StandardCharsets.UTF_8)) : new LinkedHashMap<>();
            p.putAll(form(x.getRequestURI().getRawQuery()));
            if (path.equals("/imadapter/client/ofport")) {
                reply(x, 200, "text/plain", String.valueOf(XMPP_PORT));
            } else if (path.startsWith("/pafs/rest/uploadservices/")) {
                upload(x, type, body);
            } else if (path.startsWith("/pafs/files/")) {
                byte[] f;
                String name = path.substring(path.lastIndexOf('/') + 1);
                synchronized (files) {
                    f = files.get(name);
                }
                reply(x, f == null ? 404 : 200, mime(name), f == null ? new byte[0] : f);
            } else if (path.startsWith("/hms/manage/")) {
                @SuppressWarnings("unchecked")
                Map<String, Object> j = (Map<String, Object>) Json.parse(new String(body, StandardCharsets.UTF_8));
                json(x, Json.write(Xmpp.history(path.substring(path.lastIndexOf('/') + 1), j)));
            } else if (path.startsWith("/weather/") && path.endsWith(".png")) {
                byte[] png;
                try {
                    png = data(path.substring(1));
                } catch (IOException e) {
                    png = null;
                }
                reply(x, png == null ? 404 : 200, "image/png", png == null ? new byte[0] : png);
            } else if (path.endsWith("/action/client/interfaces/weather")) {
                json(x, Json.write(result(weather(p.get("city_name")), null)));
            } else if (path.endsWith("/mobileUser/sendVerifyCode")) {
                sendVerifyCode(x, p.get("phoneNo"));
            } else if (path.endsWith("/mobileUser/login")) {
                String phone = p.get("phoneNo"), code = p.get("verifyCode");
                boolean ok;
                synchronized (verifyCodes) {
                    ok = phone != null && code != null && code.equals(verifyCodes.get(phone));
                    if (ok) {
                        loggedIn.add(phone);
                    }
                }
                json(x, Json.write(ok ? result("ok", nick(phone)) : result("error", "验证码错误")));
            } else if (path.endsWith("/mobileUser/loginAuto")) {
                String phone = p.get("phoneNo");
                boolean ok;
                synchronized (verifyCodes) {
                    ok = loggedIn.contains(phone);
                }
                json(x, Json.write(ok ? result("ok", nick(phone)) : result("error", "请先用验证码登录")));
            } else if (path.equals("/sms")) {
                synchronized (outbox) {
                    List<Map<String, Object>> l = outbox.get(p.get("phone"));
                    json(x, Json.write(l == null ? new ArrayList<>() : l));
                }
            } else if (path.equals("/pubacct")) {
                int n = Xmpp.publicAccount(p.get("to"), new String(body, StandardCharsets.UTF_8));
                json(x, "{\"result\":\"ok\",\"sent\":" + n + "}");
            } else {
                reply(x, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(x, 500, "text/plain", String.valueOf(e));
        } finally {
            x.close();
        }
    }

    private static Map<String, Object> result(String result, String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("result", result);
        if (message != null) {
            m.put("message", message);
        }
        return m;
    }

    private static String nick(String phone) {
        String nick = Xmpp.nickOfUser(phone);
        return nick == null ? phone : nick;
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return m;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                // A pair without '=' or with an empty name is dropped, where standard form
                // decoding keeps "a" as name a with an empty value.
                m.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
        return m;
    }

    /** 不是合法的 URL 编码时原样返回（如公众号正文里的 "100%"） */
    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static void json(HttpExchange x, String body) throws IOException {
        reply(x, 200, "application/json; charset=UTF-8", body);
    }

    private static void reply(HttpExchange x, int code, String type, String body) throws IOException {
        reply(x, code, type.contains("charset") ? type : type + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(body);
        }
    }

    /** 数据文件：先找工作目录下的 stubs/server/NAME，再找 classpath 根下的 NAME */
    private static byte[] data(String name) throws IOException {
        File f = new File("stubs/server/" + name);
        if (f.isFile()) {
            return Files.readAllBytes(f.toPath());
        }
        try (InputStream in = StandInServer.class.getResourceAsStream("/" + name)) {
            if (in == null) {
                throw new IOException("data file not found: " + name);
            }
            return in.readAllBytes();
        }
    }

    private static String mime(String name) {
        String n = name.toLowerCase();
        return n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg" : n.endsWith(".png") ? "image/png"
                : n.endsWith(".mp4") ? "video/mp4" : n.endsWith(".amr") ? "audio/amr" : "application/octet-stream";
    }

    // ---------------------------------------------------------------- file server

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int k = 0; k < b.length; k++) {
                if (a[i + k] != b[k]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** multipart/form-data：取带 filename 的那一部分存下，回链接 JSON */
    private static void upload(HttpExchange x, String type, byte[] body) throws IOException {
        String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        String fileName = null;
        byte[] data = null;
        int p = indexOf(body, sep, 0);
        while (p >= 0 && p + sep.length + 2 <= body.length && body[p + sep.length] != '-') {
            // Assumes a CRLF directly after each delimiter, where multipart allows whitespace
            // padding before that CRLF; padding would shift the part's start here.
            int start = p + sep.length + 2;
            int next = indexOf(body, sep, start);
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headEnd < 0) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (m.find()) {
                fileName = m.group(1);
                data = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
            }
            p = next;
        }
        if (data == null) {
            reply(x, 400, "text/plain", "no file part");
            return;
        }
        int dot = fileName.lastIndexOf('.');
        String suffix = dot < 0 ? "" : fileName.substring(dot);
        String name;
        synchronized (files) {
            name = "f" + System.currentTimeMillis() + "_" + (++fileCount) + suffix;
            files.put(name, data);
        }
        String base = "http://" + HOST + "/pafs/files/";
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("original_link", base + "original/" + name);
        m.put("middle_link", base + "middle/" + name);
        m.put("small_link", base + "small/" + name);
        if (suffix.equalsIgnoreCase(".mp4")) {
            int[] wh = mp4Size(data, 0, data.length);
            m.put("measure", "v_" + (wh == null ? 0 : wh[0]) + "_" + (wh == null ? 0 : wh[1]) + "|");
        }
        json(x, Json.write(m));
    }

    private static long u32(byte[] d, int i) {
        return ((d[i] & 0xffL) << 24) | ((d[i + 1] & 0xff) << 16) | ((d[i + 2] & 0xff) << 8) | (d[i + 3] & 0xff);
    }

    /** 在 moov/trak 里找第一个宽高不为 0 的 tkhd，宽高为 16.16 定点数 */
    private static int[] mp4Size(byte[] d, int from, int to) {
        int i = from;
        while (i + 8 <= to) {
            long size = u32(d, i);
            int head = 8;
            if (size == 1 && i + 16 <= to) {
                size = (u32(d, i + 8) << 32) | u32(d, i + 12);
                head = 16;
            } else if (size == 0) {
                size = to - i;
            }
            if (size < head || i + size > to) {
                return null;
            }
            String box = new String(d, i + 4, 4, StandardCharsets.ISO_8859_1);
            int end = (int) (i + size);
            if (box.equals("moov") || box.equals("trak")) {
                int[] wh = mp4Size(d, i + head, end);
                if (wh != null) {
                    return wh;
                }
            } else if (box.equals("tkhd")) {
                int v = d[i + head] & 0xff;
                // version 0: 版本/标志 4 + 时间 8 + track id 4 + 保留 4 + 时长 4；version 1 的时间与时长各多 4 字节
                int w = i + head + (v == 1 ? 36 : 24) + 8 + 8 + 36;
                if (w + 8 <= end) {
                    int width = (int) (u32(d, w) >> 16), height = (int) (u32(d, w + 4) >> 16);
                    if (width > 0 && height > 0) {
                        return new int[]{width, height};
                    }
                }
            }
            i = end;
        }
        return null;
    }

    // ---------------------------------------------------------------- app backend

    private static final String WEEK = "一二三四五六日";

    private static String weekday(LocalDate d) {
        return "星期" + WEEK.charAt(d.getDayOfWeek().getValue() - 1);
    }

    /** 天气：city_name 经过 app 的 URL 编码再加表单编码，解到没有 %XX 为止；返回 result 字段里的 JSON 串 */
    @SuppressWarnings("unchecked")
    private static String weather(String city) throws IOException {
        while (city != null && city.matches("(?s).*%[0-9A-Fa-f]{2}.*")) {
            String before = city;
            city = decode(city);
            if (city.equals(before)) {
                break;
            }
        }
        Map<String, Object> all = (Map<String, Object>) Json.parse(new String(data("weather.json"), StandardCharsets.UTF_8));
        Map<String, Object> c = city == null ? null : (Map<String, Object>) all.get(city.trim());
        Map<String, Object> w = new LinkedHashMap<>();
        if (c == null) {
            w.put("msgCode", "001");
            w.put("msg", "没有该城市的天气信息");
            return Json.write(w);
        }
        LocalDate today = LocalDate.now();
        String img = "http://" + HOST + "/weather/";
        w.put("msgCode", "000");
        for (String k : new String[]{"SD", "PDIRECT", "DAY_TO_NIGHT_TEMP", "LOW_WEN"}) {
            w.put(k, c.get(k));
        }
        w.put("INSERT_DATE", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        w.put("HIGH_WEN", c.get("HIGH_WEN"));
        w.put("NOW_WEN", c.get("NOW_WEN"));
        w.put("T_DATE", today.toString());
        w.put("T_WEEKDAY", weekday(today));
        w.put("CITY_NAME", city.trim());
        w.put("URL", img + c.get("IMAGE") + ".png");
        List<Object> future = new ArrayList<>();
        int day = 1;
        for (Object o : (List<Object>) c.get("FUTURE")) {
            Map<String, Object> f = (Map<String, Object>) o;
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("WEEK", weekday(today.plusDays(day++)));
            d.put("SMALL_IMAGE", img + f.get("IMAGE") + ".png");
            d.put("CITY_NAME", city.trim());
            for (String k : new String[]{"HIGH_TEMPERATURE", "WEATHINFO", "LOW_TEMPERATURE", "WIND"}) {
                d.put(k, f.get(k));
            }
            future.add(d);
        }
        w.put("FUTURE_LIST", Json.write(future));
        return Json.write(w);
    }

    /** 11 位手机号：生成 6 位验证码，从 10658203 发短信，验证码在短信最后一个字符之前 */
    private static void sendVerifyCode(HttpExchange x, String phone) throws IOException {
        if (phone == null || !phone.matches("\\d{11}")) {
            json(x, Json.write(result("error", "手机号码格式不正确")));
            return;
        }
        String code = String.valueOf(100000 + ThreadLocalRandom.current().nextInt(900000));
        synchronized (verifyCodes) {
            verifyCodes.put(phone, code);
        }
        sms(BACKEND_SMS_FROM, phone, "您的验证码是" + code + "。");
        json(x, Json.write(result("ok", null)));
    }
}
