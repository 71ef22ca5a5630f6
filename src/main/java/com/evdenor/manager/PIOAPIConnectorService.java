/*
 * onHandleWork reads the map and the receiver, opens the connection, sets the non-empty headers,
 * writes any body, reads the answer and disconnects. Once both extras are present, the receiver is
 * sent one result, with the status as its result code.
 */
package com.evdenor.manager;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Performs one HTTP request described by the "requestParams" map and hands the status code and
 * the response body to the "resultReceiver". The request's extra data is echoed back so the
 * caller can tell its requests apart. A request that cannot reach the server answers -1.
 */
public class PIOAPIConnectorService extends JobIntentService {

    @Override
    @SuppressWarnings("unchecked")
    protected void onHandleWork(Intent intent) {
        Map<String, String> params = (Map<String, String>) intent.getSerializableExtra("requestParams");
        ResultReceiver receiver = intent.getParcelableExtra("resultReceiver");
        // Without either extra there is nowhere to report, so the work ends with a warning.
        if (params == null || receiver == null) {
            Logger.warn("PIOAPIC oHW request params or receiver unavailable");
            return;
        }

        Bundle result = new Bundle();
        // These are copied before the request so they come back even when it fails.
        result.putString("httpRequestContentType", params.get("httpRequestContentType"));
        result.putString("httpRequestExtraData", params.get("httpRequestExtraData"));

        int statusCode;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(params.get("httpRequestUrl")).openConnection();
            connection.setRequestMethod(params.get("httpRequestType"));
            setHeader(connection, "Content-Type", params.get("httpRequestContentType"));
            setHeader(connection, "Accept", params.get("httpRequestHeaderAccept"));
            setHeader(connection, "User-Agent", params.get("httpUserAgent"));

            String payload = params.get("payload");
            // The body is written for every method but GET, matched in any case. A null payload
            // sends no body.
            if (payload != null && !"GET".equalsIgnoreCase(params.get("httpRequestType"))) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(payload.getBytes(StandardCharsets.UTF_8));
                }
            }

            statusCode = connection.getResponseCode();
            // From 400 up the body comes from the error stream, which can be null: a 404 without a
            // body reports 404 and "".
            InputStream body = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            result.putString("httpResultData", body == null ? "" : PushUtils.readStreamToString(body));
        } catch (IOException | RuntimeException e) {
            Logger.error("PIOAPIC oHW request failed: " + e.getMessage());
            // -1 stands for no status at all. The data then holds the exception message, or the
            // text "null" when it has none.
            statusCode = -1;
            result.putString("httpResultData", String.valueOf(e.getMessage()));
        } finally {
            if (connection != null) {
                // The body has already been read into a string by the time this runs.
                connection.disconnect();
            }
        }

        receiver.send(statusCode, result);
    }

    /**
     * A null or empty value leaves the header unset.
     */
    private void setHeader(HttpURLConnection connection, String name, String value) {
        if (!TextUtils.isEmpty(value)) {
            connection.setRequestProperty(name, value);
        }
    }
}
