/*
 * Carries one MMS request at a time: httpConnection builds a throwaway Apache HTTP client whose
 * sockets all come from a chosen Android Network, sends either a POST with a PDU or a GET, and
 * returns the status code with the whole body read into memory. MmsConfig supplies the timeout,
 * the user agent and the UA profile header, and nothing is kept between calls.
 */
package com.velnenor.conversations.transaction;

import android.net.Network;

import com.android.mms.MmsConfig;
import com.velnenor.conversations.debug.LogUtil;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.net.Socket;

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
     * Makes one request to the MMSC, through the MMS proxy when one is set.
     *
     * @param token The sending token, -1 when no progress is followed.
     * @param url The MMSC or content location.
     * @param pdu The PDU to post, null for GET.
     * @param method "POST" or "GET".
     * @param network The network whose sockets carry the request.
     */
    static SimpleResponse httpConnection(long token, String url, byte[] pdu, String method,
            boolean isProxySet, String proxyHost, int proxyPort, final Network network,
            int subId) throws IOException {
        if (LogUtil.DEBUG_LOG) {
            LogUtil.v("httpConnection: " + method + " " + url + " token=" + token
                    + " subId=" + subId);
        }
        // Only the http scheme is registered, and each socket comes from the given network's
        // socket factory, so the connection is bound to that network whatever the default route
        // is.
        Registry<ConnectionSocketFactory> sockets = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", new PlainConnectionSocketFactory() {
                    @Override
                    public Socket createSocket(HttpContext context) throws IOException {
                        return network.getSocketFactory().createSocket();
                    }
                }).build();
        // The same configured timeout bounds both the connect and every socket read.
        RequestConfig.Builder config = RequestConfig.custom()
                .setConnectTimeout(MmsConfig.getHttpSocketTimeout())
                .setSocketTimeout(MmsConfig.getHttpSocketTimeout());
        // With a proxy, the request goes to proxyHost at proxyPort instead of straight to the
        // URL's host.
        if (isProxySet) {
            config.setProxy(new HttpHost(proxyHost, proxyPort));
        }

        HttpRequestBase request;
        // Any method other than exactly POST becomes a GET, and the pdu is then ignored; a POST
        // sends the pdu bytes as its body with the MMS message content type.
        if ("POST".equals(method)) {
            HttpPost post = new HttpPost(url);
            post.setEntity(new ByteArrayEntity(pdu,
                    ContentType.create("application/vnd.wap.mms-message")));
            request = post;
        } else {
            request = new HttpGet(url);
        }
        request.addHeader("Accept",
                "*/*, application/vnd.wap.mms-message, application/vnd.wap.sic");
        String uaProfUrl = MmsConfig.geDefaultUaProfUrl();
        if (uaProfUrl != null) {
            request.addHeader("x-wap-profile", uaProfUrl);
        }

        // try-with-resources closes the response first and then the client with its connection
        // manager, after the body has been copied. A non-2xx status does not throw but comes back
        // in mResponseCode, while connect and read failures surface as IOException.
        try (CloseableHttpClient client = HttpClients.custom()
                .setConnectionManager(new BasicHttpClientConnectionManager(sockets))
                .setDefaultRequestConfig(config.build())
                .setUserAgent(MmsConfig.getMmsUserAgentString())
                .build();
                CloseableHttpResponse response = client.execute(request)) {
            HttpEntity entity = response.getEntity();
            // A response without an entity gives an empty array, never null.
            return new SimpleResponse(response.getStatusLine().getStatusCode(),
                    entity == null ? new byte[0] : EntityUtils.toByteArray(entity));
        }
    }
}
