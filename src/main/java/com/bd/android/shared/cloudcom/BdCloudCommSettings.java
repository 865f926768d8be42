/*
 * Keeps the cloud-communication settings in the private "bd.connect" preferences behind one shared
 * instance: the dispatch server list as a JSON array string, the last refresh time, the refresh
 * interval, the client id and a lazily created client UUID. The default server comes from a string
 * resource read once when the instance is built. The static methods synchronize on the class, so
 * creating, replacing and peeking the instance do not interleave.
 */
package com.bd.android.shared.cloudcom;

import android.content.Context;
import android.content.SharedPreferences;

import com.lantavia.scanner.ResourceIds;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

class BdCloudCommSettings {

    private String defaultServer;

    private Context context = null;

    private SharedPreferences prefs = null;
    private static BdCloudCommSettings instance;

    private BdCloudCommSettings(Context context) {
        this.context = context;
        prefs = this.context.getSharedPreferences("bd.connect", Context.MODE_PRIVATE);
        defaultServer = context.getString(ResourceIds.NIMBUS_TARGET);
    }

    /**
     * Creates the instance only if none exists; unlike init, an existing one keeps its earlier
     * context.
     */
    static synchronized BdCloudCommSettings getInstance(Context context) {
        if (instance == null) {
            instance = new BdCloudCommSettings(context);
        }
        return instance;
    }

    /**
     * Binds the settings to this context, replacing an earlier binding. The program's start runs
     * it through BdCloudComm.init.
     */
    static synchronized BdCloudCommSettings init(Context context) {
        instance = new BdCloudCommSettings(context);
        return instance;
    }

    /**
     * Null until init(context) or getInstance(context) has run.
     */
    static synchronized BdCloudCommSettings peekInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    String getDefaultServer() {
        return defaultServer;
    }

    List<String> getDispatchServers() {

        // An absent key reads as "[]" and gives an empty list; only a stored value that is not a
        // JSON array gives null, which BdCloudComm replaces with the default server.
        List<String> returnList = new LinkedList<String>();
        JSONArray listJson;
        try {
            listJson = new JSONArray(prefs.getString("dispatch_list", "[]"));
        } catch (JSONException e) {
            return null;
        }

        for (int i =0; i < listJson.length(); i++) {
            try {
                // An entry that getString rejects is reported and skipped, so the list can be
                // shorter than the stored array.
                returnList.add(listJson.getString(i));
            } catch (JSONException e) {
                BdCloudComm.reportError("jsonException when reading server list from prefs: " + e.getMessage());
            }
        }
        return returnList;
    }

    long getLastRefreshTime() {
        return prefs.getLong("dispatch_last_refresh_time", 0);
    }

    String getClientId() {
        return prefs.getString("client_id", null);
    }
    synchronized String getClientUuid() {
        // The UUID is generated once per preferences file; apply writes to disk later but updates
        // the in-memory values at once, so the read below already sees it.
        if (!prefs.contains("client_uuid")) {
            String clientUuid =  UUID.randomUUID().toString();
            prefs.edit().putString("client_uuid", clientUuid).apply();
        }
        return prefs.getString("client_uuid", null);
    }

    void setClientId(String clientId) {
        prefs.edit().putString("client_id", clientId).apply();
    }

    void setBenchmarkInterval(int interval) {
        prefs.edit().putInt("dispatch_benchmark_interval", interval).apply();
    }

    int getBenchmarkInterval() {
        // Interval in seconds, 3600 when never set; BdCloudComm compares it with the elapsed
        // milliseconds divided by 1000.
        return prefs.getInt("dispatch_benchmark_interval", 3600);
    }

    void setLastRefreshTime(long time) {
        prefs.edit().putLong("dispatch_last_refresh_time", time).apply();
    }

    void setDispatchServers(List<String> dispatchList) {

        JSONArray listJson = new JSONArray(dispatchList);
        prefs.edit().putString("dispatch_list", listJson.toString()).apply();
    }
}
