package utils.networking;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Opens URLs with fixed timeouts and without caches, so a dead host fails instead of hanging.
 */
public class URLUtil {

    public static int TIMEOUT_MS = 30000;

    public static URLConnection getURLConnection(URL url) throws IOException {
        URLConnection connection = url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setUseCaches(false);
        return connection;
    }

    public static InputStream openStream(URL url) throws IOException {
        return getURLConnection(url).getInputStream();
    }

    /**
     * The server part of a URL such as "https://host:443/path": the host, with its port when withPort
     * and the URL names one
     */
    public static String pickServerFromURL(String url, boolean withPort) {
        int start = url.indexOf("://");
        String server = start < 0 ? url : url.substring(start + 3);
        int end = server.indexOf('/');
        if (end >= 0) {
            server = server.substring(0, end);
        }
        int at = server.lastIndexOf('@');
        if (at >= 0) {
            server = server.substring(at + 1);
        }
        int colon = server.lastIndexOf(':');
        if (!withPort && colon > server.lastIndexOf(']')) {
            server = server.substring(0, colon);
        }
        return server;
    }
}
