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
}
