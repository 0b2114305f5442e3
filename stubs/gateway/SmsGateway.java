/*
 * Stand-in SMS gateway for the three providers (优讯通, QXT and 梦网), whose real gateways can't be
 * reached here. JDK only: `java stubs/gateway/SmsGateway.java [port]` starts it on 127.0.0.1
 * (default port 18088). The program reaches it as its HTTP proxy
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=18088), so each request arrives with the provider's
 * full URL and nothing leaves this machine. Every message it keeps is printed (provider, account,
 * phones, text); `POST /reply` with phone and content stands for a phone's reply to the latest
 * message sent to it. See README, "Stand-ins".
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs a loopback HTTP server that routes every request by URL path alone to one handler per
 * provider call, each returning the whole response body as a string. Sending through yxtSubmit,
 * qxtSend or mwSend stores the message with keep, which numbers it and makes it the latest message
 * for each of its phones. A POST to /reply attaches a reply to that latest message. The report and
 * deliver queries read replies from there, while mwGetMo drains its own queue. All of this state
 * is plain maps and a deque shared across requests, which works because handle is synchronized.
 */
public class SmsGateway {

    public static final int DEFAULT_PORT = 18088;

    /**
     * Matches "key": followed either by a quoted string (group 2, which may contain backslash
     * escapes) or by a bare token up to a comma, brace or whitespace (group 3); for
     * {"account":"a1","count":5} it yields account=a1 from group 2 and count=5 from group 3.
     */
    private static final Pattern JSON_FIELD = Pattern.compile(
            "\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))");

    private final HttpServer server;

    /**
     * Message ids come from this counter via ++lastId, so the first kept message is "1"; only keep
     * changes it, under handle's lock.
     */
    private long lastId;

    /** msgid -> message */
    private final Map<String, Sent> messages = new HashMap<>();

    /** phone -> the latest message sent to it */
    private final Map<String, Sent> latest = new HashMap<>();

    /** 梦网 replies not yet handed out: {account, phone, content} */
    private final Deque<String[]> mwReplies = new ArrayDeque<>();

    /**
     * A copy-on-write list lets a caller of record() iterate it from another thread while handle
     * keeps appending; each iteration sees a snapshot.
     */
    private final List<String> record = new CopyOnWriteArrayList<>();

    /**
     * Every message keep stores; replies holds {phone, content} pairs added by reply and listed by
     * yxtQuery for the sms field.
     */
    private static final class Sent {
        final String id;
        final String provider;
        final String account;
        final List<String> phones;
        final List<String[]> replies = new ArrayList<>();

        Sent(String id, String provider, String account, List<String> phones) {
            this.id = id;
            this.provider = provider;
            this.account = account;
            this.phones = phones;
        }
    }

    private SmsGateway(int port) throws IOException {
        // Binds the loopback address only; a backlog of 0 leaves the queue length to the system
        // default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        // A non-numeric first argument throws NumberFormatException before anything is bound.
        SmsGateway gateway = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("SMS gateway stand-in listening on 127.0.0.1:" + gateway.port());
    }

    /** Starts the gateway; port 0 takes a free one. */
    public static SmsGateway start(int port) throws IOException {
        return new SmsGateway(port);
    }

    public int port() {
        // Reads the bound port, so it gives the real number when the gateway was started with port
        // 0.
        return server.getAddress().getPort();
    }

    /** The lines printed for the messages kept, oldest first. */
    public List<String> record() {
        return record;
    }

    /**
     * Being synchronized, this runs one request at a time, which is what lets lastId, messages,
     * latest and mwReplies go without other locks.
     */
    private synchronized void handle(HttpExchange exchange) throws IOException {
        // Proxied requests carry the provider's full URL, but getPath drops scheme and host, so
        // any host with a matching path is served.
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer;
        int status = 200;
        switch (path) {
            case "/emmpdata/sms/Submit" -> answer = yxtSubmit(json(body));
            // Report and Deliver share yxtQuery: the message id comes from the query string, the
            // credentials from the JSON body, and the field name picks delivery rows or replies.
            case "/emmpdata/sms/Report" -> answer = yxtQuery(json(body), query.get("msgId"), "report");
            case "/emmpdata/sms/Deliver" -> answer = yxtQuery(json(body), query.get("msgId"), "sms");
            case "/utf8/web_api/" -> answer = qxtSend(query);
            case "/sms/v2/std/batch_send" -> answer = mwSend(form(body));
            case "/sms/v2/std/get_mo" -> answer = mwGetMo(form(body));
            case "/reply" -> {
                answer = reply(form(body));
                // reply answers null for a phone that was never sent a message, which becomes a
                // 404 "not found".
                status = answer == null ? 404 : 200;
            }
            default -> {
                answer = null;
                status = 404;
            }
        }
        byte[] bytes = (answer == null ? "not found" : answer).getBytes(StandardCharsets.UTF_8);
        // Only answers starting with "{" are labelled JSON, so bare ids, "-1" and the multi-line
        // get_mo answers go out as text/plain.
        exchange.getResponseHeaders().set("Content-Type",
                (answer != null && answer.startsWith("{") ? "application/json" : "text/plain") + ";charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String yxtSubmit(Map<String, String> param) {
        String error = yxtAuthError(param);
        if (error != null) {
            return error;
        }
        // The sign is prepended only to the printed text; with sign "S" and content "hi" the
        // record line shows "Shi", and no field is sent with no sign.
        String text = param.getOrDefault("sign", "") + param.get("content");
        Sent sent = keep("优讯通", param.get("account"), param.get("phones"), text);
        return "{\"result\":0,\"desc\":\"提交成功\",\"msgid\":" + quote(sent.id) + "}";
    }

    /** Report: one row per phone of the message; sms: the replies to it. */
    private String yxtQuery(Map<String, String> param, String msgId, String field) {
        String error = yxtAuthError(param);
        if (error != null) {
            return error;
        }
        // An unknown or missing msgId still answers result 0 with an empty array rather than an
        // error.
        List<String> rows = new ArrayList<>();
        Sent sent = messages.get(msgId);
        if (sent != null && "report".equals(field)) {
            // A message sent to "a,b" yields two rows, each reported DELIVRD at once.
            for (String phone : sent.phones) {
                rows.add("{\"msgid\":" + quote(sent.id) + ",\"phone\":" + quote(phone) + ",\"status\":\"DELIVRD\"}");
            }
        } else if (sent != null) {
            for (String[] reply : sent.replies) {
                rows.add("{\"phone\":" + quote(reply[0]) + ",\"content\":" + quote(reply[1]) + "}");
            }
        }
        return "{\"result\":0,\"desc\":\"提交成功\",\"" + field + "\":[" + String.join(",", rows) + "]}";
    }

    /**
     * Only checks that each credential is present, not its value; account is tested first, so a
     * request missing both gets result 1.
     */
    private static String yxtAuthError(Map<String, String> param) {
        if (isEmpty(param.get("account"))) {
            return "{\"result\":1,\"desc\":\"账号无效\"}";
        }
        if (isEmpty(param.get("password"))) {
            return "{\"result\":2,\"desc\":\"密码错误\"}";
        }
        return null;
    }

    private String qxtSend(Map<String, String> query) {
        // Credentials, phones and text are all read from the URL query; the answer is the bare
        // msgid or "-1".
        if (isEmpty(query.get("x_uid")) || isEmpty(query.get("x_pwd_md5"))) {
            return "-1";
        }
        return keep("QXT", query.get("x_uid"), query.get("x_target_no"), query.get("x_memo")).id;
    }

    private String mwSend(Map<String, String> param) {
        if (isEmpty(param.get("userid")) || isEmpty(param.get("pwd"))) {
            return "-1";
        }
        // The result code goes on the first line and the msgid on the second, the layout
        // SmsSendConn.batchSend reads as lines[0] and lines[1].
        return "0\n" + keep("梦网", param.get("userid"), param.get("mobile"), param.get("content")).id;
    }

    /** Hands each reply to the account's messages out once, at most count of them. */
    private String mwGetMo(Map<String, String> param) {
        if (isEmpty(param.get("userid")) || isEmpty(param.get("pwd"))) {
            return "-1";
        }
        // With no count field, count is 0 and the answer is just "0".
        int count = Integer.parseInt(param.getOrDefault("count", "0"));
        StringBuilder answer = new StringBuilder("0");
        // Walks the queue oldest first and removes only replies for this userid; with [(u1,p1,x),
        // (u2,p2,y), (u1,p3,z)], userid u1 and count 1, only the first is removed and the answer
        // is "0\nmobile=p1&content=x".
        Iterator<String[]> replies = mwReplies.iterator();
        while (replies.hasNext() && count > 0) {
            String[] reply = replies.next();
            if (reply[0].equals(param.get("userid"))) {
                replies.remove();
                count--;
                // Values are URL-encoded so an & or = in a phone or text survives the split and
                // decode in SmsSendConn.getMo.
                answer.append("\nmobile=").append(encode(reply[1])).append("&content=").append(encode(reply[2]));
            }
        }
        return answer.toString();
    }

    /** A phone's reply, to the latest message sent to it; null when it got none. */
    private String reply(Map<String, String> param) {
        String phone = param.get("phone");
        // The reply goes to whichever message reached this phone last, whatever its provider.
        Sent sent = latest.get(phone);
        if (sent == null) {
            return null;
        }
        sent.replies.add(new String[]{phone, param.get("content")});
        // Only replies to messages kept by mwSend are queued for get_mo; the others are read
        // through yxtQuery.
        if ("梦网".equals(sent.provider)) {
            mwReplies.add(new String[]{sent.account, phone, param.get("content")});
        }
        print("reply to " + sent.provider + " msgid=" + sent.id + " phone=" + phone + " text=" + param.get("content"));
        return sent.id;
    }

    private Sent keep(String provider, String account, String phones, String text) {
        // Phones are split on commas without trimming, so "a, b" keeps " b" as a distinct phone.
        Sent sent = new Sent(String.valueOf(++lastId), provider, account, Arrays.asList(phones.split(",")));
        messages.put(sent.id, sent);
        // A later message to the same phone replaces the earlier one here: after message 1 to
        // "a,b" and message 2 to "b", a reply from b goes to 2 and one from a to 1.
        for (String phone : sent.phones) {
            latest.put(phone, sent);
        }
        print(provider + " msgid=" + sent.id + " account=" + account + " phones=" + phones + " text=" + text);
        return sent;
    }

    private void print(String line) {
        System.out.println(line);
        record.add(line);
    }

    /**
     * Splits on &, skips pairs with no '=' or an empty key, decodes both sides, and lets a
     * repeated key overwrite; "a=1&b&=2&a=3" gives {a=3}.
     */
    private static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<>();
        if (!isEmpty(text)) {
            // The trim drops a trailing newline or spaces that would otherwise end up in the last
            // value.
            for (String pair : text.trim().split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    /** The fields of a flat JSON object, as text. */
    private static Map<String, String> json(String text) {
        Map<String, String> map = new HashMap<>();
        Matcher matcher = JSON_FIELD.matcher(text);
        while (matcher.find()) {
            map.put(unescape(matcher.group(1)), matcher.group(2) != null ? unescape(matcher.group(2)) : matcher.group(3));
        }
        return map;
    }

    /**
     * The pattern only captures a backslash together with the character after it, so charAt(++i)
     * stays in range; escapes not listed, such as \" or \\, keep the character itself, turning
     * a\"b into a"b.
     */
    private static String unescape(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\') {
                c = text.charAt(++i);
                switch (c) {
                    case 'n' -> c = '\n';
                    case 'r' -> c = '\r';
                    case 't' -> c = '\t';
                    case 'b' -> c = '\b';
                    case 'f' -> c = '\f';
                    case 'u' -> {
                        c = (char) Integer.parseInt(text.substring(i + 1, i + 5), 16);
                        i += 4;
                    }
                    default -> {
                    }
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    private static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < ' ') {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
