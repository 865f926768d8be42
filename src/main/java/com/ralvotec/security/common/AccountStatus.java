/*
 * Turns a license-check answer from the server into a device status, a device type, remaining days
 * and a grace buffer, then answers validity questions from those values. Answers that carry data
 * or a deletion, and the bare string 1102, are encrypted and saved under the settings key apks.
 * Other error answers and unparsable ones re-read the last saved answer instead, so those values
 * keep applying. Fields start as a trial with 30 days and keep those values when neither the
 * answer nor the saved copy supplies others.
 */
package com.ralvotec.security.common;

import android.content.Context;
import android.text.TextUtils;

import com.ralvotec.security.purchase.PurchaseType;

import org.json.JSONObject;

public class AccountStatus {

	private static final int DELETED_ACCOUNT_INVALID = 9100;

	public static final int DEVICE_ACTIVE = 1, DEVICE_SUSPENDED = 0,
			DEVICE_INACTIVE = -1;

	public static final int DESKTOP_TRIAL = 3, MOBILE_TRIAL = 1,
			MOBILE_FULL = 2, DESKTOP_FULL = 0;

	public static final int LICENSE_OK = 0, LICENSE_DELETED = 1;

	/**
	 * Static, so every instance shares it; nothing here sets it back to LICENSE_OK, so once an
	 * answer marks the license deleted that holds for the rest of the process.
	 */
	private static int licenseStatus = LICENSE_OK;
	private int deviceStatus = DEVICE_ACTIVE;
	private int deviceType = MOBILE_TRIAL;
	private int remainingDays = 30;
	private int expireBuffer = 0; // grace period
	private Context context;

	public AccountStatus(Context context, String str) {
		// The unmodified input is kept for parsing, while str is made null-safe for the 1102
		// comparison and for saving.
		String original = str;
		this.context = context;
		if (str == null) {
			str = "";
		}
		// The bare string 1102 is not JSON; it marks the device inactive and is saved as it is, so
		// a later fallback load recognises it too.
		if (str.equals("1102")) {
			deviceStatus = DEVICE_INACTIVE;
			save(context, str);
			return;
		}
		try {
			JSONObject response = new JSONObject(original);
			// A response of 1 carries device data; info is normally an object, but when it is the
			// plain string 8000 the device is inactive and no other field is read.
			if (response.getInt("response") == 1) {
				JSONObject deviceInfo = response.optJSONObject("info");
				if (deviceInfo == null) {
					String responseInfo = response.optString("info");
					if (!TextUtils.isEmpty(responseInfo) && responseInfo.equalsIgnoreCase("8000")) {
						deviceStatus = DEVICE_INACTIVE;
						save(context, str);
						return;
					}
				}
				// type and status arrive as strings and are parsed to ints, while optInt gives 0
				// for an absent remainingDays or expireBuffer; info
				// {type:"2",status:"1",remainingDays:0,expireBuffer:5} yields a full mobile device
				// in its grace period.
				String deviceTypeStr = deviceInfo.getString("type");
				String deviceStatusStr = deviceInfo.getString("status");
				deviceStatus = Integer.parseInt(deviceStatusStr);
				deviceType = Integer.parseInt(deviceTypeStr);
				remainingDays = deviceInfo.optInt("remainingDays");
				expireBuffer = deviceInfo.optInt("expireBuffer");
				save(context, str);
			} else {
				// error_msg 9100 marks the license deleted and saves this answer over the stored
				// data.
				if (response.has("error_msg")
						&& response.optInt("error_msg") == DELETED_ACCOUNT_INVALID) {
					// the account was deleted: mark the license as deleted
					licenseStatus = LICENSE_DELETED;
					save(context, str);
					return;
				}
				// Any other error answer falls back to the saved answer and reads it the same way,
				// without saving, so the error does not overwrite the stored copy.
				String stored = load(context);
				if (!TextUtils.isEmpty(stored)) {
					response = new JSONObject(stored);
					if (response.getInt("response") == 1) {
						JSONObject deviceInfo = response.optJSONObject("info");
						if (deviceInfo == null) {
							String responseInfo = response.optString("info");
							if (!TextUtils.isEmpty(responseInfo) && responseInfo.equalsIgnoreCase("8000")) {
								deviceStatus = DEVICE_INACTIVE;
								return;
							}
						}
						String deviceTypeStr = deviceInfo.getString("type");
						String deviceStatusStr = deviceInfo
								.getString("status");
						deviceStatus = Integer.parseInt(deviceStatusStr);
						deviceType = Integer.parseInt(deviceTypeStr);
						remainingDays = deviceInfo.optInt("remainingDays");
						expireBuffer = deviceInfo.optInt("expireBuffer");
					}
				}
			}
		} catch (Exception ex) {
			// Any exception in the parse above, for instance from a non-JSON answer, lands here
			// and restores state from the saved copy, including a saved 1102 or deletion error; a
			// failure here is printed and leaves the defaults, or whatever was assigned before the
			// exception.
			try {
				String s = load(context);
				if (s.equals("1102")) {
					deviceStatus = DEVICE_INACTIVE;
					return;
				}
				if (!TextUtils.isEmpty(s)) {
					JSONObject response = new JSONObject(s);
					if (response.getInt("response") == 1) {
						JSONObject deviceInfo = response.optJSONObject("info");
						if (deviceInfo == null) {
							String responseInfo = response.optString("info");
							if (!TextUtils.isEmpty(responseInfo) && responseInfo.equalsIgnoreCase("8000")) {
								deviceStatus = DEVICE_INACTIVE;
								return;
							}
						}
						String deviceTypeStr = deviceInfo.getString("type");
						String deviceStatusStr = deviceInfo
								.getString("status");
						deviceStatus = Integer.parseInt(deviceStatusStr);
						deviceType = Integer.parseInt(deviceTypeStr);
						remainingDays = deviceInfo.optInt("remainingDays");
						expireBuffer = deviceInfo.optInt("expireBuffer");
					} else if (response.has("error_msg") && response.optInt("error_msg") == DELETED_ACCOUNT_INVALID) {
						licenseStatus = LICENSE_DELETED;
						return;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the copy written by save; a value that fails to decrypt becomes an empty string, which
	 * the constructor treats as nothing saved.
	 */
	private String load(Context context) {
		String response;
		String encryptedResponse = ApplicationSettings.getInstance().get(
				context, "apks");
		if (encryptedResponse == null) {
			return null;
		}
		try {
			response = EncryptionOperations.decrypt(
					"ENCRYPTION_KEY_PLACEHOLDER", encryptedResponse);
		} catch (Exception e) {
			e.printStackTrace();
			response = "";
		}
		return response;
	}

	/**
	 * Encrypts with the same key load decrypts with; if encryption throws, the error is printed,
	 * nothing is written and the previous saved copy stays.
	 */
	private void save(Context context, String str) {
		try {
			String enStr = EncryptionOperations.encrypt(
					"ENCRYPTION_KEY_PLACEHOLDER", str);
			ApplicationSettings.getInstance().put(context, "apks", enStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getExpireBuffer() {
		return expireBuffer;
	}

	public int getRemainingDays() {
		return remainingDays;
	}

	/**
	 * True only for a full mobile device with no days left and a positive buffer: remainingDays 0
	 * with expireBuffer 3 gives true, with expireBuffer 0 gives false.
	 */
	public boolean isGracePeriodValid() {
		return deviceType == AccountStatus.MOBILE_FULL && remainingDays == 0
				&& expireBuffer > 0;
	}

	/**
	 * An inactive device counts as deleted too, so this is true after 1102, info 8000, a parsed
	 * status of -1, or error 9100.
	 */
	public boolean isLicenseDeleted() {
		return deviceStatus == AccountStatus.DEVICE_INACTIVE
				|| licenseStatus == LICENSE_DELETED;
	}

	public boolean isTrialVersion() {
		return deviceStatus == AccountStatus.DEVICE_ACTIVE
				&& deviceType == MOBILE_TRIAL;
	}

	/**
	 * A trial with 0 or fewer days is invalid whatever was bought; a full mobile device with 0 or
	 * fewer days is invalid only when the stored purchase type (default -1) equals SUBSCRIPTION or
	 * LIFETIME; every other case returns true.
	 */
	public boolean isValid() {
		if (deviceType == AccountStatus.MOBILE_TRIAL && remainingDays <= 0) {
			return false;
		}
		long purchaseType = ApplicationSettings.getInstance().getLongPref(
				context, ApplicationSettings.KEY_PURCHASE_TYPE, -1);
		if (purchaseType == PurchaseType.SUBSCRIPTION) {// subscription
			if (deviceType == AccountStatus.MOBILE_FULL && remainingDays <= 0) {
				return false;
			}
		} else if (purchaseType == PurchaseType.LIFETIME) {// lifetime
			if (deviceType == AccountStatus.MOBILE_FULL && remainingDays <= 0) {
				return false;
			}
		} else {
			if (deviceType == AccountStatus.MOBILE_FULL && remainingDays == -1) {
			}
		}

		return true;
	}
}
