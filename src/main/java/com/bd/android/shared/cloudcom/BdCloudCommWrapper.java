/*
 * Posts a body to each configured server in turn until one answers HTTP 200, retrying each server
 * when retries are enabled. postJson feeds sendRequest, which picks servers; postToServer runs the
 * attempt loop with one HttpURLConnection per try from openConnection. I/O failures do not throw:
 * they end as a BdCloudCommResponse whose body is {"error": message} and whose status is the last
 * code seen. The shared settings must exist before an instance is built, because the field
 * initialisers read the client id and UUID from it.
 */
package com.bd.android.shared.cloudcom;

import android.text.TextUtils;
import android.util.Log;

import com.bd.android.shared.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
class BdCloudCommWrapper {

    private static final String TAG = BdCloudCommWrapper.class.getSimpleName();

    /**
     * Static counter shared by all instances; it only numbers requests in the log lines.
     */
    private static int requestCounter = 0;

    private List<String> servers;
    private int timeoutMs = 30 * 1000; // time out in milliseconds(30 seconds)
    private boolean retryEnabled = false;

    /**
     * Read once when the wrapper is constructed: a later setClientId updates preferences but not
     * these copies, and a null settings instance makes construction throw.
     */
    private BdCloudCommSettings settings = BdCloudCommSettings.peekInstance();
    private String clientId = settings.getClientId();
    private String clientUuid = settings.getClientUuid();

    /**
     * Copies the given entries into this wrapper's own list, so later changes to the caller's list
     * are not seen until setServers runs again.
     */
    void setServers(List<String> newServers) {
        if(servers == null)
            servers = new LinkedList<String>();
        else
            servers.clear();
        servers.addAll(newServers);
    }

    void setRetryEnabled(boolean newRetryEnabled) {
        retryEnabled = newRetryEnabled;
    }

    BdCloudCommResponse sendRequest(String service, String payload, String contentType) {
        // All server attempts for one call share this id in the log.
        int requestId = requestCounter++;
        Utils.logError(BdCloudComm.TAG,"Request in BdCloudCommWrapper...");
        BdCloudCommResponse response = null;

        Utils.logError(BdCloudComm.TAG," Dispatched request, mServers = " + servers);
        // Servers are tried in list order and only the latest response is kept, so when none
        // answers 200 the caller gets the last server's failure.
        for (String server : servers) {
            Utils.logError(BdCloudComm.TAG," Making request on " + server + " ...");
            response = postToServer(requestId, server, service, payload, contentType);

            if (response.getStatusCode() == 200)
                break;
        }

        // Only an empty server list leaves response null, since postToServer always returns an
        // object.
        if (response == null) {
            BdCloudComm.reportThrowable(new NullPointerException("Service : " + service + ", request response is null"));
        }
        return response;
    }

    BdCloudCommResponse postJson(String service, String payload) {
        return sendRequest(service, payload, "application/json");
    }

    private BdCloudCommResponse postToServer(int queryId, String server, String service, String payload, String contentType) {
        String queryPath = CloudCommUtils.joinPath(server, service);
        BdCloudCommLogger.log(Log.DEBUG, TAG, "making POST request (" + queryId + ") to: " + queryPath + " \n with payload: " + payload);

        // retries starts at 3 and is decremented at the top of each pass, so the loop runs for 3,
        // 2, 1 and 0: four attempts, logged as #1 to #4. With retries off the limit is 0 and there
        // is a single attempt.
        int retryLimit = retryEnabled ? 3 : 0;
        int retries = retryLimit;
        // Stays -1 when no attempt reaches a response code and no host lookup fails; the final
        // response carries whatever the last attempt left here.
        int statusCode = -1;
        String error = "";
        while (retries >= 0) {
            retries -= 1;
            BdCloudCommLogger.log(Log.DEBUG, TAG, "attempt #" + (retryLimit - retries) + " for query(" + queryId + ")");
            HttpURLConnection connection = openConnection(queryPath);
            if (connection == null) {
                error = "UNKNOWN error while getting HTTP url connection";
                continue;
            }

            connection.setDoOutput(true);
            connection.setDoInput(true);
            if (clientId != null) {
                connection.setRequestProperty("X-Nimbus-ClientId", clientId);
            }
            if (clientUuid != null) {
                connection.setRequestProperty("X-Nimbus-UUID", clientUuid);
            }
            connection.setRequestProperty("Content-type", contentType);

            // Read from the shared settings on every attempt rather than cached, unlike the client
            // id and UUID.
            String userAgent = CloudCommUtils.userAgent(BdCloudCommSettings.peekInstance().getContext());
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }

            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);

            if (Utils.isLoggingEnabled()) {
                Log.d(TAG, "===========Request Headers============");
                Map<String, List<String>> headers = connection.getRequestProperties();
                Iterator<String> keys = headers.keySet().iterator();
                while (keys.hasNext()) {
                    String header = keys.next();
                    List<String> values = headers.get(header);
                    Log.d(TAG, header + " : " + TextUtils.join(",", values));
                }
                Log.d(TAG, "======================================");
            }

            try {
                OutputStream codeStream = connection.getOutputStream();
                codeStream.write(payload.getBytes());
                codeStream.close();
                // Set ahead of getResponseCode so that a failure there, which continues without
                // its own message, is reported with this text.
                error = "IO exception when getting HTTP response code";
            } catch (SSLHandshakeException e) {
                BdCloudCommLogger.log(Log.ERROR, TAG, e.toString());
                error = "ssl handshake exception";
                continue;
            } catch (UnknownHostException e) {
                // host could not be resolved, most likely no connection
                statusCode = -102;
                BdCloudCommLogger.log(Log.ERROR, TAG, e.toString());
                error = "unable to resolve host";
                continue;
            } catch (IOException e) {
                BdCloudCommLogger.log(Log.ERROR, TAG, e.toString());
                error = "IO exception when writing to server";
                continue;
            }
            try {
                statusCode = connection.getResponseCode();
            } catch (IOException e) {
                continue;
            }
            byte[] buffer = new byte[4096];

            // Only 200 returns from inside the loop; any other code falls through to the next
            // attempt with the server's error text kept as the message.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                InputStream inStream;
                error = "IO exception when getting URL input stream";
                try {
                    inStream = new BufferedInputStream(connection.getInputStream());
                } catch (IOException e) {
                    continue;
                }
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                int bytesRead = 0;
                try {
                    while ((bytesRead = inStream.read(buffer, 0, buffer.length)) != -1) {
                        byteStream.write(buffer, 0, bytesRead);
                    }
                    inStream.close();
                    byteStream.close();
                    connection.disconnect();
                    // The body is decoded as UTF-8 whatever charset the response declares.
                    String response = new String(byteStream.toByteArray(), "UTF-8");
                    BdCloudCommLogger.log(Log.DEBUG, TAG, "server answer for (" + queryId + "): " + response);
                    return new BdCloudCommResponse(statusCode, response);
                } catch (IOException e) {
                    error = "IO exception while reading server response";
                    continue;
                }
            } else {
                error = "error while reading http status line";
                InputStream errorStream;
                try {
                    errorStream = new BufferedInputStream(connection.getErrorStream());
                    ByteArrayOutputStream responseStream = new ByteArrayOutputStream();
                    int totalBytes = 0;
                    int bytesRead = 0;
                    int maxRead = 1024;
                    // The limit is checked after each read, so reading stops once at least 1024
                    // bytes are kept and the chunk read at that point is discarded.
                    while ((bytesRead = errorStream.read(buffer, 0, buffer.length)) != -1 && totalBytes < maxRead) {
                        totalBytes += bytesRead;
                        responseStream.write(buffer, 0, bytesRead);
                    }
                    errorStream.close();
                    responseStream.close();
                    error = new String(responseStream.toByteArray(), "UTF-8");
                    error = error.trim();
                } catch (IOException e) {
                }
            }
        }

        // Wrapping the last message as {"error": text} lets BdCloudCommResponse.getError parse it
        // when the text itself is JSON.
        JSONObject errorObject = new JSONObject();
        try {
            errorObject.put("error", error);
        } catch (JSONException e) {
            // never happens
        }

        return new BdCloudCommResponse(statusCode,  errorObject.toString());
    }

    /**
     * Returns null for a malformed URL or an openConnection failure, which the loop counts as a
     * failed attempt.
     */
    private HttpURLConnection openConnection(String queryPath) {
        URL url;
        try {
            url = new URL(queryPath);
        } catch (MalformedURLException e) {
            return null;
        }
        try {
            return (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            return null;
        }
    }
}
