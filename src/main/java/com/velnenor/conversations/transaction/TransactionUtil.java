package com.velnenor.conversations.transaction;

import java.io.IOException;
import java.net.URL;

/**
 * Helpers for the addresses of MMS transactions.
 */
final class TransactionUtil {
    private TransactionUtil() {
    }

    /**
     * Returns the MMSC a content location belongs to: its scheme, host, port and path, without
     * the query that names the message.
     *
     * @throws IOException if the location is missing or is no URL.
     */
    static String getMmscFromContentUrl(String contentUrl) throws IOException {
        if (contentUrl == null) {
            throw new IOException("No content location");
        }
        // A location that is no URL throws MalformedURLException, which is an IOException.
        URL url = new URL(contentUrl);
        // The query and the fragment are dropped. A port of -1, meaning none was given, is also
        // left out of the result.
        return new URL(url.getProtocol(), url.getHost(), url.getPort(), url.getPath()).toString();
    }
}
