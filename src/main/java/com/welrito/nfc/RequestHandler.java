/*
 * Sends one blocking HTTP POST of form-encoded fields and hands back the reply body as one string,
 * waiting until the reply arrives or a timeout throws.
 */
package com.welrito.nfc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONObject;

public class RequestHandler {

    /**
     * Posts the params form-encoded (key=value&...) to the url and returns the reply's body. A
     * connection failure or a reply other than HTTP 200 throws.
     */
    public static String sendPost(String url, JSONObject postDataParams) throws Exception {
        StringBuilder form = new StringBuilder();
        Iterator<String> keys = postDataParams.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // The ampersand goes only between pairs, so {a:1,b:2} gives a=1&b=2 with none leading
            // or trailing; pair order follows the JSONObject's key iteration.
            if (form.length() > 0) form.append("&");
            form.append(URLEncoder.encode(key, "UTF-8")).append("=")
                    .append(URLEncoder.encode(postDataParams.get(key).toString(), "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Both limits are 15 seconds, so a stalled connect or read throws SocketTimeoutException
        // instead of hanging the caller.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        // Writing the body sends the request, and try-with-resources closes the stream before the
        // response code is asked for.
        try (OutputStream os = conn.getOutputStream()) {
            os.write(form.toString().getBytes("UTF-8"));
        }
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + conn.getResponseCode());
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
        StringBuilder reply = new StringBuilder();
        String line;
        // readLine drops the line breaks, so a reply spread over several lines comes back joined
        // into one line.
        while ((line = in.readLine()) != null) {
            reply.append(line);
        }
        in.close();
        return reply.toString();
    }
}
