package com.ralvotec.security.service;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.ralvotec.security.R;
import com.ralvotec.security.SITApplication;
import com.ralvotec.security.api.AuthResult;
import com.ralvotec.security.api.TrialStatus;
import com.ralvotec.security.common.ApplicationSettings;
import com.ralvotec.security.common.SITGlobalSettings;
import com.ralvotec.security.data.LicenseInfo;

import com.bd.android.shared.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The account server's requests: sign-in and registration, account (licence) and trial status,
 * unlock codes, settings sync and update info. Form-encoded POSTs to the address in the preference
 * "account_server_url", or the string resource of the same name when the preference is unset.
 */
public class AccountService {

	private static final int TIMEOUT_MS = 10000;

	/**
	 * The server's reply as AccountStatus parses it, or "" when the server can't be reached.
	 */
	public static String getAccountStatus(String openId, String login, String regPassword, String deviceId, String version) {
		try {
			return post("account/status", "open_id", openId, "login", login, "password", regPassword,
					"device_id", deviceId, "version", version);
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * A fresh unlock code that the server also sends to the account's e-mail; "" on failure.
	 */
	public static String requestUnlockCode(String deviceId, String login, String regPassword, String version, String openId) {
		try {
			JSONObject reply = new JSONObject(post("account/unlock-code", "open_id", openId, "login", login,
					"password", regPassword, "device_id", deviceId, "version", version));
			return reply.optInt("response") == 1 ? reply.optString("unlock_code") : "";
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Removes this device from the account; false when the server can't be reached.
	 */
	public static boolean deactivateDevice(String openId, String login, String regPassword, String deviceId, String version) {
		try {
			post("account/deactivate", "open_id", openId, "login", login, "password", regPassword,
					"device_id", deviceId, "version", version);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Hands a store subscription purchase to the account; the reply is the account status, "" when
	 * the server can't be reached.
	 */
	public static String restoreSubscription(String openId, String login, String regPassword, String deviceId, String purchaseJson) {
		try {
			return post("account/restore-subscription", "open_id", openId, "login", login, "password", regPassword,
					"device_id", deviceId, "purchase", purchaseJson);
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	public static void syncSettings(Context context) throws IOException {
		ApplicationSettings settings = ApplicationSettings.getInstance();
		post("account/settings", "login", settings.get(context, "login"),
				"password", settings.get(context, "reg_password"), "device_id", Utils.getDeviceHash(context),
				"alerts", SITGlobalSettings.getEnableAlerts(context) ? "1" : "0");
	}

	/**
	 * The newest release the server offers, or null when the installed version is not older.
	 */
	public static LicenseInfo getUpdateInfo(Context context) throws Exception {
		PackageInfo installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		JSONObject reply = new JSONObject(post("app/update", "package", context.getPackageName(),
				"version_code", String.valueOf(installed.versionCode)));
		if (reply.optInt("versionCode") <= installed.versionCode)
			return null;
		return new LicenseInfo(reply.getInt("versionCode"), reply.getString("versionName"), reply.optString("notes"));
	}

	/**
	 * Whether the e-mail and password hash open an account (isGoogle: a Google account's); source
	 * names the screen that asks. Throws when the server can't be reached or its reply is not JSON.
	 */
	public static AuthResult authenticate(String email, String passwordHash, boolean isGoogle, String source) throws IOException, JSONException {
		JSONObject reply = new JSONObject(post("account/authenticate", "login", email, "password", passwordHash,
				"open_id", isGoogle ? "1" : "0", "source", source));
		String type = reply.getString("account");
		int code = "none".equals(type) ? AuthResult.NEW_ACCOUNT
				: type.equals(isGoogle ? "google" : "manual") ? AuthResult.SAME_ACCOUNT_TYPE : AuthResult.OTHER_ACCOUNT_TYPE;
		return new AuthResult(reply.getInt("response") == 1, code);
	}

	/**
	 * The account's trial status; null when the server can't be reached or its reply is not JSON.
	 */
	public static TrialStatus checkTrialStatus(String email, String deviceId, String passwordHash) {
		try {
			JSONObject reply = new JSONObject(post("account/trial-status", "login", email, "password", passwordHash,
					"device_id", deviceId));
			return new TrialStatus(reply.getInt("response") == 1, reply.optInt("error_msg"));
		} catch (IOException | JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** RegisterRequester's request: a new account with this device. */
	public static String register(String[] args) {
		return addDevice("account/register", args);
	}

	/** SignInRequester's request: this device added to an existing account. */
	public static String signIn(String[] args) {
		return addDevice("account/signin", args);
	}

	/**
	 * args: device id, e-mail, password hash, open id, version. The JSON reply, null when the server
	 * can't be reached.
	 */
	private static String addDevice(String path, String[] args) {
		try {
			return post(path, "device_id", args[0], "login", args[1], "password", args[2], "open_id", args[3],
					"version", args[4]);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static String serverAddress() {
		Context context = SITApplication.getContext();
		String address = PreferenceManager.getDefaultSharedPreferences(context).getString("account_server_url", null);
		if (TextUtils.isEmpty(address))
			address = context.getString(R.string.account_server_url);
		return address.endsWith("/") ? address : address + "/";
	}

	/**
	 * Posts name/value pairs and returns the reply body; a null value is sent as "".
	 */
	private static String post(String path, String... pairs) throws IOException {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			if (form.length() > 0)
				form.append('&');
			form.append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1] == null ? "" : pairs[i + 1], "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(serverAddress() + path).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.toString().getBytes("UTF-8"));
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + connection.getResponseCode() + " from " + path);
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0; )
					body.write(buffer, 0, n);
				return body.toString("UTF-8");
			}
		} finally {
			connection.disconnect();
		}
	}
}
