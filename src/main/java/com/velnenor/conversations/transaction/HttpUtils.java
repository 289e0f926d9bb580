package com.velnenor.conversations.transaction;

import android.net.Network;

import com.android.mms.MmsConfig;
import com.velnenor.conversations.debug.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * Posts or gets MMS PDUs over HTTP on a given network.
 */
final class HttpUtils {
    private HttpUtils() {
    }

    /**
     * The status code of an HTTP response and its body.
     */
    static final class SimpleResponse {
        final int mResponseCode;
        final byte[] mData;

        SimpleResponse(int responseCode, byte[] data) {
            mResponseCode = responseCode;
            mData = data;
        }
    }

    /**
     * Makes one request to the MMSC.
     *
     * @param token The sending token, -1 when no progress is followed.
     * @param url The MMSC or content location.
     * @param pdu The PDU to post, null for GET.
     * @param method "POST" or "GET".
     * @param network The network the connection is made on.
     */
    static SimpleResponse httpConnection(long token, String url, byte[] pdu, String method,
            boolean isProxySet, String proxyHost, int proxyPort, Network network, int subId)
            throws IOException {
        if (LogUtil.DEBUG_LOG) {
            LogUtil.v("httpConnection: " + method + " " + url + " token=" + token
                    + " subId=" + subId);
        }
        Proxy proxy = isProxySet
                ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort))
                : Proxy.NO_PROXY;
        HttpURLConnection connection =
                (HttpURLConnection) network.openConnection(new URL(url), proxy);
        try {
            connection.setConnectTimeout(MmsConfig.getHttpSocketTimeout());
            connection.setReadTimeout(MmsConfig.getHttpSocketTimeout());
            connection.setRequestProperty("Accept",
                    "*/*, application/vnd.wap.mms-message, application/vnd.wap.sic");
            connection.setRequestProperty("User-Agent", MmsConfig.getMmsUserAgentString());
            String uaProfUrl = MmsConfig.geDefaultUaProfUrl();
            if (uaProfUrl != null) {
                connection.setRequestProperty("x-wap-profile", uaProfUrl);
            }
            connection.setRequestMethod(method);
            if ("POST".equals(method)) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/vnd.wap.mms-message");
                connection.setFixedLengthStreamingMode(pdu.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(pdu);
                }
            }
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        body.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
            }
            return new SimpleResponse(code, body.toByteArray());
        } finally {
            connection.disconnect();
        }
    }
}
