/*
 * Posts one event as a JSON object to the URL in the system property event.upload.url, on the
 * calling thread, and gives true only on a 200 reply. Every failure, from a missing property to a
 * network or JSON error, is logged and returns false instead of throwing.
 */
package com.tencent.beacon.core.event;

import com.tencent.beacon.core.d.b;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Sends events to the collector at the address in the system property event.upload.url.
 */
public final class n {

    /**
     * Posts the event as one JSON object; true when the collector answers 200.
     */
    public static boolean a(String name, boolean isSucceed, long elapse, long size, Map<String, String> params,
                            boolean isRealTime) {
        // Read on each call, so a changed property takes effect on the next send.
        String url = System.getProperty("event.upload.url");
        if (url == null) {
            b.c("[event] no event.upload.url set, %s not sent", new Object[]{name});
            return false;
        }
        try {
            JSONObject event = new JSONObject();
            event.put("name", name);
            event.put("isSucceed", isSucceed);
            event.put("elapse", elapse);
            event.put("size", size);
            // Only these five fields go out, with params nested as its own object.
            event.put("params", new JSONObject(params));

            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(event.toString().getBytes("UTF-8"));
            out.close();
            // Blocks until the collector replies; any code but 200 is logged and counted as not
            // sent.
            int code = connection.getResponseCode();
            connection.disconnect();
            b.d("[event] %s sent: %d", new Object[]{name, code});
            return code == 200;
        } catch (Exception e) {
            b.c("[event] %s not sent: %s", new Object[]{name, e});
            return false;
        }
    }
}
