/*
 * Sends requests to a licensing backend over HTTP and decodes the JSON replies; only the
 * trial-license request is public. hitServer builds the URL from BACKEND_SERVER, the path and an
 * action query. A non-empty payload goes out as a form-encoded POST field, and an empty or null
 * one makes a GET. Non-200 statuses are rejected, gzip bodies are unpacked, and the UTF-8 text is
 * returned. A session cookie taken from replies is kept in a static field and replayed on later
 * requests without credentials.
 */
package com.syrorio.shelp.licence;

import com.syrorio.shelp.licence.requests.TrialRequest;
import com.syrorio.shelp.licence.requests.TrialResponse;
import com.google.gson.Gson;
import com.jcraft.jzlib.GZIPInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import utils.progtools.URIUtil;
import valriza.string.encoding.Base64;

import utils.networking.URLUtil;
import utils.stream.StreamUtils;

public class LicenseAPIClient {
    /**
     * Public and non-final, and read on every request, so reassigning it redirects all later
     * calls.
     */
    public static String BACKEND_SERVER = "https://licensing.example";

    /**
     * Holds only the "JSESSIONID=value" part of the last matching Set-Cookie header, shared by
     * every caller of this class.
     */
    private static String sessionID;

    private static String hitServer(String path, String action, String payload) throws ResponseCodeException, IOException {
        return hitServer(path, action, payload, null, null);
    }


    /**
     * Carries the HTTP status, and the message is the same number as text.
     */
    public static class ResponseCodeException extends Exception {
        public final int code;
        public ResponseCodeException(int code) {
            super("" + code);
            this.code = code;
        }
    }

    /**
     * A non-null username switches to Basic authorization, which is sent instead of the stored
     * session cookie. Both timeouts are 10 seconds.
     */
    private static String hitServer(String path, String action, String payload, String username, String password) throws ResponseCodeException, IOException {
        boolean useAuthorisation = username != null;
        String usernameAndPassword = null;
        String authorizationHeaderName = null;
        String authorizationHeaderValue = null;
        if(useAuthorisation){
            usernameAndPassword = username + ":" + password;
            authorizationHeaderName = "Authorization";
            authorizationHeaderValue = "Basic " + Base64.INSTANCE.byteArrayToBase64(usernameAndPassword.getBytes());
        }
        URL url = new URL(BACKEND_SERVER + path + "?action=" + action);
        HttpURLConnection connection = (HttpURLConnection) URLUtil.getURLConnection(url);
        try {
            if (useAuthorisation) {
                connection.setRequestProperty(authorizationHeaderName, authorizationHeaderValue);
            } else {
                setCookie(connection);
            }
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");    // specifies the request parameter value pairs that will follow if the request method is POST
            connection.setRequestProperty("Content-Language", "en-US");    // sets prefered language
            connection.setRequestProperty("Accept-Encoding", "gzip");


            if (payload != null && payload.length() > 0) {
                connection.setRequestMethod("POST");
            } else {
                connection.setRequestMethod("GET");
            }

            connection.setUseCaches(false);
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(10000);
            if (payload != null) {
                connection.setDoInput(true);
            }
            connection.setDoOutput(true);

            connection.connect();

            // Write data
            if (payload != null && payload.length() > 0) {
                String rawData = "payload=" + URIUtil.urlEncodeSingleURLQueryKeyValue(payload);
                connection.getOutputStream().write(rawData.getBytes(StandardCharsets.UTF_8));
                connection.getOutputStream().flush();
            }
            connection.getOutputStream().close();

            // Get Content
            int responseCode = connection.getResponseCode();

            // Any status other than 200, including other 2xx codes, throws, and no cookie is
            // saved.
            if (responseCode != 200) {
                throw new ResponseCodeException(responseCode);
            }

            String contentEncoding = connection.getHeaderField("Content-Encoding");
            // Only the exact header value "gzip" triggers decompression.
            boolean isGzipped = contentEncoding != null && contentEncoding.equals("gzip");

            InputStream stream = connection.getInputStream();

            if (isGzipped) {
                stream = new GZIPInputStream(stream);
            }

            String s = StreamUtils.readAllAsStringUTF8(stream);

            // The cookie is stored only after the body has been read in full.
            saveCookie(connection);

            return s;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Cookie attributes after the first ';' are dropped. If several JSESSIONID headers arrive, the
     * last one is kept.
     */
    private static void saveCookie(HttpURLConnection connection) {
        Map<String, List<String>> headerFields = connection.getHeaderFields();
        List<String> cookiesHeader = headerFields.get("Set-Cookie");

        if (cookiesHeader != null) {
            for (String s : cookiesHeader) {
                if (s.startsWith("JSESSIONID")) {
                    int end = s.indexOf(';');
                    sessionID = end >= 0 ? s.substring(0, end) : s;
                }
            }
        }
    }

    private static void setCookie(HttpURLConnection connection) {
        if (sessionID != null) {
            connection.setRequestProperty("Cookie", sessionID);
        }
    }

    /**
     * Sends a sample trial request and prints the returned license or the failure code and
     * message.
     */
    public static void main(String[] args) throws IOException, ResponseCodeException {
        TrialRequest request = new TrialRequest("Alex", "alex.sample@mail.example", "Woot");
        TrialResponse response = requestTrialLicense(request);

        if (response.responseCode == TrialResponse.TrialResponseCode.TRIAL_OK) {
            System.out.println(response.license);
        } else {
            System.out.println("FAILURE: " + response.responseCode + " - " + response.errorMessage);
        }
    }

    /**
     * Serializes the request to JSON and posts it as the payload of action "req-t" on "/trial".
     * The JSON reply is mapped onto TrialResponse.
     */
    public static TrialResponse requestTrialLicense(TrialRequest request) throws IOException, LicenseAPIClient.ResponseCodeException {
        Gson gson = new Gson();

        String result = hitServer("/trial", "req-t", gson.toJson(request));

        return gson.fromJson(result, TrialResponse.class);
    }
}
