package com.ralvotec.security.inapp;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ralvotec.security.common.ApplicationSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the app's Google Play Billing client (com.android.billingclient is not served here).
 * It answers unpaid: connecting is always ready, a purchase flow never completes, and the store holds
 * no purchase unless a test adds one with addPurchase. Like the real manager, it keeps the stored
 * subscription purchase ("subsjsonvalue") in step with the store's purchases. Listeners are called on
 * the main thread.
 */
public class BillingManager {

	public static abstract class BillingListener {
		public void onReady() {
		}

		public void onFinished() {
		}
	}

	private static BillingManager instance;
	/** The store's subscription purchases (their JSON), newest last. */
	private static final List<String> purchases = new ArrayList<>();

	public static synchronized BillingManager getInstance() {
		if (instance == null)
			instance = new BillingManager();
		return instance;
	}

	/** For tests only: a subscription bought in the store. */
	public static synchronized void addPurchase(String purchaseJson) {
		purchases.add(purchaseJson);
	}

	public static synchronized void clearPurchases() {
		purchases.clear();
	}

	public void connect(Activity activity, final BillingListener listener) {
		storePurchases(activity);
		post(new Runnable() {
			public void run() {
				listener.onReady();
			}
		});
	}

	public void refreshPurchases(Activity activity, final BillingListener listener) {
		storePurchases(activity);
		post(new Runnable() {
			public void run() {
				listener.onFinished();
			}
		});
	}

	/** Starts the store's purchase flow; the stand-in's store never completes it. */
	public void purchase(Activity activity, final BillingListener listener) {
		refreshPurchases(activity, listener);
	}

	/** The stand-in holds no connection to end. */
	public void release() {
	}

	private void storePurchases(Activity activity) {
		String latest;
		synchronized (BillingManager.class) {
			latest = purchases.isEmpty() ? null : purchases.get(purchases.size() - 1);
		}
		if (latest == null)
			ApplicationSettings.getInstance().deletePref(activity, ApplicationSettings.KEY_SUBS_JSON);
		else
			ApplicationSettings.getInstance().putPref(activity, ApplicationSettings.KEY_SUBS_JSON, latest);
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
