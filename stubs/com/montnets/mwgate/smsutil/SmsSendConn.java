/*
 * Stand-in for the 梦网 SDK's SmsSendConn (a vendor jar that no registry serves). It posts form fields
 * to http://<first address><request path>batch_send or get_mo and reads a plain answer: the result
 * code on the first line, then the msgid, or one reply a line as form fields. It connects only
 * through the HTTP proxy named by http.proxyHost/http.proxyPort (the stand-in gateway in
 * stubs/gateway); without that setting it answers an error and opens no connection.
 * See README, "Stand-ins".
 */
package com.montnets.mwgate.smsutil;

import com.montnets.mwgate.common.MO;
import com.montnets.mwgate.common.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class SmsSendConn {

    private final boolean keepAlive;

    public SmsSendConn(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public int batchSend(Message message, StringBuffer returnValue) {
        String[] lines = post(message.getUserid(), "batch_send",
                "&mobile=" + encode(message.getMobile())
                        + "&content=" + encode(message.getContent())
                        + "&custid=" + encode(message.getCustid()));
        int result = Integer.parseInt(lines[0]);
        if (result == 0) {
            returnValue.append(result).append(',').append(message.getMobile().split(",").length).append(',').append(lines[1]);
        }
        return result;
    }

    public int getMo(String userid, int count, List<MO> mos) {
        String[] lines = post(userid, "get_mo", "&count=" + count);
        int result = Integer.parseInt(lines[0]);
        for (int i = 1; result == 0 && i < lines.length && mos.size() < count; i++) {
            String[] fields = lines[i].split("&");
            mos.add(new MO(decode(fields[0]), decode(fields[1])));
        }
        return result;
    }

    /**
     * Posts userid, pwd and the given fields; answers the lines of the gateway's reply, or the
     * error code alone.
     */
    private String[] post(String userid, String action, String fields) {
        String[] account = userid == null ? null : ConfigManager.ACCOUNTS.get(userid);
        String proxyHost = System.getProperty("http.proxyHost");
        if (account == null || ConfigManager.isEmpty(proxyHost)) {
            return new String[]{String.valueOf(ConfigManager.ERROR)};
        }
        int proxyPort = Integer.getInteger("http.proxyPort", 80);
        try {
            URL url = new URL("http://" + account[1] + ConfigManager.globalParams.getRequestPath() + action);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection(
                    new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort)));
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Connection", keepAlive ? "keep-alive" : "close");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(("userid=" + encode(userid) + "&pwd=" + encode(account[0]) + fields).getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = conn.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n");
            }
        } catch (IOException | RuntimeException e) {
            return new String[]{String.valueOf(ConfigManager.ERROR)};
        }
    }

    private static String encode(String value) {
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static String decode(String field) {
        return URLDecoder.decode(field.substring(field.indexOf('=') + 1), StandardCharsets.UTF_8);
    }
}
