/*
 * Keeps the bound-service connection of each scan request findable by request id and by listener,
 * in two concurrent maps. bindService binds to the given service class with a new
 * ScanServiceConnection; addConnection registers a connection, finishRequest unbinds and drops it,
 * and cancelRequests asks the listener's connection to cancel. The Messenger wraps the handler
 * passed in, so messages sent to it are handled there.
 */
package com.lantavia.scanner;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Messenger;

import com.bd.android.shared.Utils;
import com.lantavia.scanner.server.RequestBase;

import java.util.concurrent.ConcurrentHashMap;

class ServiceConnector<P extends RequestBase> {

    Context context;
    Messenger messenger;
    Class serviceClass;

    /**
     * Holds one connection per listener: a second request from the same listener replaces the
     * entry, so cancelRequests reaches only the latest one.
     */
    private ConcurrentHashMap<ScanResponseListener, ScanServiceConnection> listenersByCallback;

    private ConcurrentHashMap<Integer, ScanServiceConnection> connectionsByRequestId;

    public ServiceConnector(Context context, Handler handler, Class serviceClass) {
        listenersByCallback = new ConcurrentHashMap<>();
        connectionsByRequestId = new ConcurrentHashMap<>();
        this.context = context;
        this.messenger = new Messenger(handler);
        this.serviceClass = serviceClass;
    }

    void bindService(P request, ScanResponseListener listener) {

        ScanServiceConnection conn = new ScanServiceConnection<>(this, request, listener);
        context.bindService(new Intent(context, serviceClass), conn, Context.BIND_AUTO_CREATE);
    }

    void addConnection(ScanServiceConnection conn) {

        if (conn != null) {

            if (conn.listener != null) {
                listenersByCallback.put(conn.listener, conn);
            }

            // A repeated request id replaces the earlier connection in this map.
            connectionsByRequestId.put(conn.request.requestId, conn);
        }
    }

    /**
     * For an unknown id nothing is unbound, the message is still recorded, and
     * removeConnection(null) does nothing.
     */
    void finishRequest(int requestId) {

        ScanServiceConnection conn = getConnection(requestId);

        if (conn != null) {
            context.unbindService(conn);
        }
        Utils.recordMessage(Scanner.isInitialized() ? Scanner.getInstance().getCrashReporter() : null,
                String.format("Scan finished for request id %d", requestId));
        removeConnection(conn);
    }

    void cancelRequests(ScanResponseListener listener) {

        ScanServiceConnection conn = listenersByCallback.get(listener);

        if (conn != null) {
            conn.sendCancelRequest();
        }
    }

    ScanServiceConnection getConnection(int requestId) {
        return connectionsByRequestId.get(requestId);
    }

    void removeConnection(ScanServiceConnection conn) {

        if (conn != null) {

            // Only this connection's own entry goes; a later request of the listener keeps its.
            if (conn.listener != null) {
                listenersByCallback.remove(conn.listener, conn);
            }
            Utils.recordMessage(Scanner.isInitialized() ? Scanner.getInstance().getCrashReporter() : null,
                    String.format("Removing request id %d from connection map", conn.request.requestId));
            connectionsByRequestId.remove(conn.request.requestId);
        }
    }

    Messenger getMessenger() {
        return messenger;
    }

    /**
     * Returns null for an unknown id and reports it to the crash reporter when Scanner is
     * initialized.
     */
    ScanResponseListener getListener(int requestId) {

        if (this.connectionsByRequestId.get(requestId) == null) {
            Utils.recordException(Scanner.isInitialized() ? Scanner.getInstance().getCrashReporter() : null,
                    new Throwable("requestId not found in connection map :" + requestId));
            return null;
        }
        return this.connectionsByRequestId.get(requestId).listener;
    }

    public ConcurrentHashMap<Integer, ScanServiceConnection> getConnectionsSnapshot() {

        // Returns a copy of the map, so iterating it is unaffected by later adds or removes; the
        // connection objects themselves are shared.
        return new ConcurrentHashMap<Integer, ScanServiceConnection>(connectionsByRequestId);
    }
}
