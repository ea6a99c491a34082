package tv.zalvetra.console.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Tells whether a URL answers HTTP 200. It blocks on the network, so call it off the main thread.
 */
public class UrlStatusChecker {
    private final String url;

    public UrlStatusChecker(String url) {
        this.url = url;
    }

    public boolean check() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
