package com.bd.android.shared.cloudcom;

import android.content.Context;
import android.os.AsyncTask;

import com.bd.android.shared.Utils;
import com.bd.android.shared.crash.ICrashReporter;

import util.time.clock.TimeProvider;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class BdCloudComm {

    static final String TAG = "DISPATCH";

    private List<String> servers = new LinkedList<>();

    private boolean serverChanged = false;

    private BdCloudCommSettings settings;
    private BdCloudCommWrapper wrapper;
    private boolean enabled;
    private static ICrashReporter crashReporter;

    /**
     * Runs refreshConfig and a JSON POST off the main thread, then hands the result to callback on
     * the main thread. path, body and owner must be set before execute(); callback may stay null.
     */
    private class AsyncWorker extends AsyncTask<Void, Void, BdCloudCommResponse> {
        private String path;
        private String body;
        private ResponseCallback callback;
        BdCloudComm owner;

        @Override
        protected BdCloudCommResponse doInBackground(Void... params) {
            owner.refreshConfig();
            return owner.wrapper.postJson(path, body);
        }

        @Override
        protected void onPostExecute(BdCloudCommResponse result) {
            if (callback != null) {
                callback.onResponse(result);
            }
        }
    }

    public interface ResponseCallback {
        void onResponse(BdCloudCommResponse response);
    }

    /**
     * Sets up the cloud settings ("bd.connect" preferences, default server, client UUID) for this
     * context. The program's start calls it before any BdCloudComm is created.
     */
    public static void init(Context context) {
        BdCloudCommSettings.init(context);
    }

    /**
     * init(context) must have run first, since peekInstance() is used
     * here and in the wrapper's field initialisers. Servers are loaded before the wrapper gets its
     * copy of them. Enabling also turns on wrapper retries.
     */
    public BdCloudComm() {
        settings = BdCloudCommSettings.peekInstance();
        loadServers();

        wrapper = new BdCloudCommWrapper();
        wrapper.setServers(servers);

        setEnabled(true);
    }

    /**
     * The stored list comes first. A null list (unreadable prefs) or an empty one falls back to
     * the normalized default server, so servers is never empty after this.
     */
    private void loadServers() {
        this.servers = settings.getDispatchServers();
        if(this.servers == null) {
            this.servers = new LinkedList();
        }
        if(this.servers.size() == 0) {
            this.servers.add(BdCloudComm.normalizeServerUrl(BdCloudCommSettings.peekInstance().getDefaultServer()));
        }
    }

    /**
     * Skipped while disabled, or once setServer has pinned a server. Otherwise it runs at most
     * once per benchmark interval, in seconds with a default of 3600: if the last refresh was 1000
     * s ago, the call returns. abs() also treats a stored time in the future as recent by its
     * distance. A stored time of 0 makes the first call refresh.
     */
    private void refreshConfig() {
        if (!enabled || serverChanged)
            return;

        long lastTime = settings.getLastRefreshTime();
        if ((Math.abs(TimeProvider.now() - lastTime) / 1000) < settings.getBenchmarkInterval()) {
            return;
        }
        Utils.logError(TAG,"Servers set in BdCloudCommWrapper...");
        JSONObject params = new JSONObject();

        BdCloudCommResponse response = wrapper.postJson("bdnc/config", params.toString());

        // Only a 200 with a JSON body updates anything. A failure leaves the last refresh time as
        // it was, so the next call tries again.
        if (response != null && response.getStatusCode() == 200) {
            JSONObject jsonRsp = response.getBodyJson();
            if(jsonRsp != null) {
                try{
                    int benchmarkInterval = jsonRsp.getInt("benchmarkInterval");
                    Utils.logError(TAG, " benchmarkInterval = " + benchmarkInterval);
                    // Saved before the servers key is read. A reply without servers updates the
                    // interval and the refresh time and keeps the server list.
                    settings.setBenchmarkInterval(benchmarkInterval);
                    JSONArray serverList = jsonRsp.optJSONArray("servers");
                    if(serverList != null) {
                        Utils.logError(TAG, "Loading backup server list... ");
                        if(servers == null) {
                            servers = new LinkedList<>();
                        } else {
                            servers.clear();
                        }
                        // The rebuilt order is the default server first, then the configured
                        // servers with duplicates dropped, in random order. The wrapper and prefs
                        // each get the result.
                        String firstDefault = normalizeServerUrl(BdCloudCommSettings.peekInstance().getDefaultServer());

                        if(!servers.contains(firstDefault)) {
                            servers.add(firstDefault);
                        }
                        List<String>list = new LinkedList<>();
                        for(int i = 0; i < serverList.length(); i++) {
                            String server = BdCloudComm.normalizeServerUrl(serverList.getString(i));
                            if(!list.contains(server)) {
                                list.add(server);
                                Utils.logError(TAG, " server = " + server);
                            }
                        }
                        Collections.shuffle(list);
                        servers.addAll(list);
                        wrapper.setServers(servers);
                        settings.setDispatchServers(servers);
                    }

                    settings.setLastRefreshTime(TimeProvider.now());
                }catch (JSONException e) {
                    Utils.logError(TAG, " jsonException = " + e);
                }
            }
        }
    }

    /**
     * Returns the X-Nimbus-ClientId that is stored in preferences and used
     * when sending requests.
     *
     * @return The client id or null if it was not yet set.
     */
    public static String getClientId() {
        return BdCloudCommSettings.peekInstance().getClientId();
    }

    /**
     * Returns the X-Nimbus-UUID that is created on first access and used
     * when sending requests.
     *
     * @return The client UUID
     */
    public static String getClientUuid() {return BdCloudCommSettings.peekInstance().getClientUuid();}

    /**
     * Stores the client id to be used in the X-Nimbus-ClientId header of requests.
     * 
     * @param context The application context
     * @param clientId The client id to be used
     */
    public static void setClientId(Context context, String clientId) {
        BdCloudCommSettings.getInstance(context).setClientId(clientId);
    }

    /**
     * Tries servers in order and stops at the first 200; otherwise it returns the last server's
     * response. servers is never empty here, so response always gets set.
     */
    private BdCloudCommResponse uploadFileToServers(String service, File file, String mimeType) {
        Utils.logError(TAG,"BdCloudComm requestUploadFile() call...");
        BdCloudCommResponse response = null;
        for (String server : servers) {
            Utils.logError(TAG," Dispatch server, trying - " + server);
            String tempService = CloudCommUtils.joinPath(server, service);
            response = BdUploadFile.getInstance().upload(tempService, file, mimeType, enabled);
            if (response.getStatusCode() == 200)
                break;
        }
        return response;
    }

    /**
     * Refreshes the server list if due, then posts across the servers. payload must be non-null.
     */
    public BdCloudCommResponse sendRequest(String service, JSONObject payload) {

        refreshConfig();

        return wrapper.postJson(service, payload.toString());
    }

    static String normalizeServerUrl(String urlStr) {
        if(urlStr == null || urlStr.isEmpty()) {
            return "https://api.service.example";
        }
        if(!urlStr.startsWith("http")) {
            urlStr = "https://" + urlStr;
        }

        if(urlStr.endsWith("/")) {
            urlStr = urlStr.substring(0, urlStr.length() -1);
        }

        return urlStr;
    }

    /**
     * Wraps payload as JSON-RPC params, with source under connect_source, before posting.
     */
    public BdCloudCommResponse sendRequestWithSource(String service, String requestType, JSONObject payload, JSONObject source) {

        refreshConfig();

        JSONObject json = buildJsonRpcRequest(requestType, payload, source);

        return wrapper.postJson(service, json.toString());
    }

    /**
     * Does nothing while crashReporter is null.
     */
    static void reportError(String errorMsg) {
        if (crashReporter != null) {
            crashReporter.reportMessage(errorMsg);
        }
    }

    /**
     * Passing the default server is ignored and does not undo an earlier override. Any other value
     * replaces the list with that single entry and stops refreshConfig for this instance for good,
     * because serverChanged is never reset.
     */
    public void setServer(String newServer) {
        if (BdCloudCommSettings.peekInstance().getDefaultServer().equals(newServer))
            return;

        serverChanged = true;
        servers.clear();
        servers.add(newServer);

        wrapper.setServers(servers);
    }

    /**
     * Also passed to every upload, and it decides whether the wrapper retries each server up to 3
     * more times.
     */
    public void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
        wrapper.setRetryEnabled(enabled);
    }

    /**
     * id is always 1. Payload keys are copied one level deep. A source object is added as
     * connect_source and replaces a payload key of that name. params is left out when it ends up
     * empty.
     */
    private JSONObject buildJsonRpcRequest(String rpcFunction, JSONObject parameters, JSONObject source) {
        JSONObject jsonFile = new JSONObject();
        JSONObject params = new JSONObject();

        try {
            jsonFile.put("id", 1);
            jsonFile.put("jsonrpc", "2.0");
            jsonFile.put("method", rpcFunction);
        } catch (JSONException e) {
            //never happens
        }

        try {
            if (parameters != null && parameters.length() > 0) {
                Iterator<String> keys = parameters.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    params.put(key, parameters.get(key));
                }
            }
        } catch (JSONException e) {
            //never happens
        }

        try {
            if (source != null && source.length() > 0) {
                params.put("connect_source", source);
            }
        } catch (JSONException e) {
            //never happens
        }

        try {
            if (params.length() > 0) {
                jsonFile.put("params", params );
            }
        } catch (JSONException e) {
            //never happens
        }

        return jsonFile;
    }

    /**
     * Uploads the specified file to the dispatch servers
     *
     * @param path - the path where to upload the file
     * @param file - the file to be uploaded
     * @param mimeType - the file's MIME type
     * @return a (http status code, json body) tuple
     */
    public BdCloudCommResponse uploadFile(String path, File file, String mimeType) {
        refreshConfig();
        return uploadFileToServers(path, file, mimeType);
    }

    /**
     * path is used as given: no refresh, no server prefix and no fallback to other servers.
     */
    public BdCloudCommResponse uploadFileSimple(String path, File file) {
        return BdUploadFile.getInstance().upload(path, file, null, this.enabled);
    }

    /**
     * Does nothing while crashReporter is null.
     */
    static void reportThrowable(Throwable throwable) {
        if (crashReporter != null) {
            crashReporter.reportException(throwable);
        }
    }
}
