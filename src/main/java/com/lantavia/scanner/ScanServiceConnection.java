/*
 * Ties one scan request to the scanner service. When the binding connects, it sends a start
 * message carrying the request bundle, sets replyTo to the connector's messenger so the service's
 * answers come back to it, and registers itself with the connector. A disconnect drops the
 * messenger and unregisters it. The messenger is also what sendCancelRequest uses to cancel the
 * scan by request id.
 */
package com.lantavia.scanner;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.bd.android.shared.Utils;
import com.lantavia.scanner.server.RequestBase;

/**
 * Represents a connection between a client and the scanner service
 *
 */
public class ScanServiceConnection<P extends RequestBase> implements ServiceConnection {
	ServiceConnector connector;
	/**
	 * Null until onServiceConnected and again after onServiceDisconnected.
	 */
	Messenger messenger;
	public ScanResponseListener listener;
	public P request;

	public ScanServiceConnection(ServiceConnector connector, P request, ScanResponseListener listener) {
		this.connector = connector;
		this.request = request;
		this.listener = listener;
	}

	/**
	 * Needs a live connection, because it sends through the messenger that onServiceConnected
	 * sets.
	 */
	public void sendCancelRequest() {
		// 2 = cancel request
		Message msg = Message.obtain(null, 2, 0,0);
		Bundle msgData = new Bundle();
		msgData.putInt("request_id", request.requestId);
		msg.setData(msgData);
		try {
			messenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		messenger = new Messenger(service);
		// 1 = start scan request
		Message msg = Message.obtain(null,
				1, 0, 0);
		// The reply messenger comes from the connector, so replies go to the connector's handler
		// rather than to this object.
		msg.replyTo = connector.getMessenger();
		Bundle msgData = request.toBundle();
		msg.setData(msgData);
		try {
			messenger.send(msg);
		} catch (RemoteException e) {
			//messenger is not valid => service is not valid
			if (Utils.debugMode) {
				e.printStackTrace();
			}
		}
		// Registration happens even when the send failed, so the connector tracks the connection
		// either way.
		connector.addConnection(this);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		messenger = null;
		Utils.recordMessage(Scanner.isInitialized() ? Scanner.getInstance().getCrashReporter() : null,
				String.format("Service disconnected for %d",request.requestId));
		connector.removeConnection(this);
	}
}
