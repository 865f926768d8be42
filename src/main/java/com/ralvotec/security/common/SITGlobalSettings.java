/*
 * Reads and writes the app's security settings through the ApplicationSettings singleton, one key
 * per setting. Most flags are stored as the strings "1" and "0", and only "1" reads as on. A
 * missing flag either reads as off or is written as "1" on first read, so those settings start
 * enabled. The PIN limit, auto-lock interval and block interval are stored encrypted by
 * EncryptionOperations under a fixed password string, and fall back to 3, 5 and 30 when missing or
 * undecryptable. Changing web security or parental control recomputes the stored browser-override
 * flag, which stays true while either of the two is on.
 */
package com.ralvotec.security.common;

import android.content.Context;
import android.text.TextUtils;

import com.ralvotec.security.model.ParentalVersionKey;
import com.ralvotec.security.model.ScannerState;

public class SITGlobalSettings {
	
	/**
	 * The override flag is false only when web security and parental control are both off. Both
	 * getters write "1" for a missing key, so on fresh storage this call enables both and stores
	 * true.
	 */
	public static void checkSecurityOptions(Context context) {
		
		boolean helServices = getWebSecurity(context);
		boolean parentalCtrl = getParentalStatus(context);
		
		if(!helServices && !parentalCtrl ){
			setBrowserOverrideStatus(context, false);
		}
		else{
			setBrowserOverrideStatus(context, true);
		}
		
	}
	
	/**
	 * A null result from StaticUtils is turned into NONE by getScannerState, so callers of that
	 * method never see null.
	 */
	private static ScannerState fromString(String state){
		return StaticUtils.getEnumFromString(ScannerState.class, state);
	}
	
	/**
	 * Defaults to on: an empty or missing value is saved as "1" before returning, so the next read
	 * and the stored setting agree. Any stored text other than "1", such as "0" or "true", reads
	 * as off.
	 */
	public static boolean getActivityMonitor(Context context){
		String savedActivityMonitor = ApplicationSettings.getInstance().get(context, "activitymonitor");
		if(TextUtils.isEmpty(savedActivityMonitor)){
			ApplicationSettings.getInstance().put(context, "activitymonitor", "1");
			savedActivityMonitor = "1";
		}
		return savedActivityMonitor.equals("1");
	}
	
	/**
	 * Backed by a boolean entry rather than the "1"/"0" strings, as are the browser-override and
	 * remote-lock-started settings, so the two storage styles must not be mixed for one key.
	 */
	public static boolean getApplicationLockStatus(Context context) {
		return ApplicationSettings.getInstance().getBoolean(context, "appLockStatus");
	}
	
	/**
	 * Returns the interval as decimal text, which the caller must parse. On first use it encrypts
	 * "5" and saves it. If that encryption throws, nothing is saved and the empty value is handed
	 * to decrypt. Any decrypt failure returns "5" without changing storage.
	 */
	public static String getAutoLockOptions(Context context){
		String savedAutoLockInterval = ApplicationSettings.getInstance().get(context, "autoLockIntervalSIT");
		if(TextUtils.isEmpty(savedAutoLockInterval)){
			try {
				savedAutoLockInterval = EncryptionOperations.encrypt("ENCRYPTION_PASSWORD_PLACEHOLDER", Integer.toString(5));
				ApplicationSettings.getInstance().put(context, "autoLockIntervalSIT", savedAutoLockInterval);
			} catch (Exception exp) {
				exp.printStackTrace();
			}
		}
		try {
			return EncryptionOperations.decrypt("ENCRYPTION_PASSWORD_PLACEHOLDER", savedAutoLockInterval);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		return Integer.toString(5);
	}
	
	/**
	 * Same scheme as getAutoLockOptions under the key "blockSIT", with "30" as both the first-use
	 * value and the fallback.
	 */
	public static String getBlockApp(Context context){
		String savedBlockInterval = ApplicationSettings.getInstance().get(context, "blockSIT");
		if(TextUtils.isEmpty(savedBlockInterval)){
			try {
				savedBlockInterval = EncryptionOperations.encrypt("ENCRYPTION_PASSWORD_PLACEHOLDER", Integer.toString(30));
				ApplicationSettings.getInstance().put(context, "blockSIT", savedBlockInterval);
			} catch (Exception exp) {
				exp.printStackTrace();
			}
		}
		try {
			return EncryptionOperations.decrypt("ENCRYPTION_PASSWORD_PLACEHOLDER", savedBlockInterval);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		return Integer.toString(30);
	}
	
	public static boolean getBrowserOverrideStatus(Context context){
		return ApplicationSettings.getInstance().getBoolean(context, "brwOverrideStatus");
	}
	
	/**
	 * Defaults to on and persists "1" when missing, like getActivityMonitor.
	 */
	public static boolean getDeviceAdmin(Context context){
		String savedDeviceAdmin = ApplicationSettings.getInstance().get(context, "deviceAdmin");
		if(TextUtils.isEmpty(savedDeviceAdmin)){
			ApplicationSettings.getInstance().put(context, "deviceAdmin", "1");
			savedDeviceAdmin = "1";
		}
		return savedDeviceAdmin.equals("1");
	}
	
	public static boolean getEnableAlerts(Context context){
		String savedAlerts = ApplicationSettings.getInstance().get(context, "enableAlerts");
		if(TextUtils.isEmpty(savedAlerts)){
			ApplicationSettings.getInstance().put(context, "enableAlerts", "1");
			savedAlerts = "1";
		}
		return savedAlerts.equals("1");
	}
	
	/**
	 * Unlike most flags here, a missing value reads as off and nothing is written back, so the key
	 * stays absent until setGeoLocation runs.
	 */
	public static boolean getGeoLocation(Context context){
		String savedGeo = ApplicationSettings.getInstance().get(context, "geoLocation");
		if(TextUtils.isEmpty(savedGeo)){
			return false;
		}
		return savedGeo.equals("1");
	}
	
	/**
	 * Encrypted like the intervals, with "3" as the default. The result is text, and the caller
	 * must parse it to compare attempt counts.
	 */
	public static String getInvalidPIN(Context context){
		String savedInvalidPin = ApplicationSettings.getInstance().get(context, "invalidPIN");
		if(TextUtils.isEmpty(savedInvalidPin)){
			try {
				savedInvalidPin = EncryptionOperations.encrypt("ENCRYPTION_PASSWORD_PLACEHOLDER", Integer.toString(3));
				ApplicationSettings.getInstance().put(context, "invalidPIN", savedInvalidPin);
			} catch (Exception exp) {
				exp.printStackTrace();
			}
		}
		try{
			return EncryptionOperations.decrypt("ENCRYPTION_PASSWORD_PLACEHOLDER", savedInvalidPin);
		}catch (Exception exp) {
			exp.printStackTrace();
		}
		return Integer.toString(3);
	}
	
	/**
	 * Defaults to on and persists "1" when missing. checkSecurityOptions reads it through this
	 * method, so it gets the same default.
	 */
	public static boolean getParentalStatus(Context context) {
		String savedParental = ApplicationSettings.getInstance().get(context, "parentalControlStatus");
		if(TextUtils.isEmpty(savedParental)){
			ApplicationSettings.getInstance().put(context, "parentalControlStatus", "1");
			savedParental = "1";
		}
		return savedParental.equals("1");
	}
	
	/**
	 * Each ParentalVersionKey is stored under its enum name as decimal text, so a stored "12"
	 * returns 12 and a missing key returns 0. Non-numeric text makes Long.valueOf throw
	 * NumberFormatException to the caller.
	 */
	public static long getParentalVersion(Context context, ParentalVersionKey key) {
		String savedvalue = ApplicationSettings.getInstance().get(context, key.name());
		if(TextUtils.isEmpty(savedvalue)){
			return 0;
		}
		return Long.valueOf(savedvalue);
	}
	
	/**
	 * Defaults to on when missing, like the other enabled-by-default flags.
	 */
	public static boolean getRemoteLock(Context context){
		String remotelock = ApplicationSettings.getInstance().get(context, "remoteLock");
		if(TextUtils.isEmpty(remotelock)){
			ApplicationSettings.getInstance().put(context, "remoteLock", "1");
			remotelock = "1";
		}
		return remotelock.equals("1");
	}
	
	/**
	 * Plain boolean entry, separate from the "remoteLock" string flag above.
	 */
	public static boolean getRemoteLockStarted(Context context){
		return ApplicationSettings.getInstance().getBoolean(context, "remoteLockStarted");
	}
	
	/**
	 * Defaults to on and writes "1" back when missing.
	 */
	public static boolean getRemoteWipe(Context context){
		String remotewipe = ApplicationSettings.getInstance().get(context, "remoteWipe");
		if(TextUtils.isEmpty(remotewipe)){
			ApplicationSettings.getInstance().put(context, "remoteWipe", "1");
			remotewipe = "1";
		}
		return remotewipe.equals("1");
	}
	
	/**
	 * A missing value reads as off and is not persisted, as with geo location.
	 */
	public static boolean getScanStorage(Context context){
		String savedScanStorage = ApplicationSettings.getInstance().get(context, "scanStorageOnMountState");
		if(TextUtils.isEmpty(savedScanStorage))
			return false;
		else
			return savedScanStorage.equals("1");
	}
	
	/**
	 * Both a missing status and a name that does not map to a constant give NONE.
	 */
	public static ScannerState getScannerState(Context context) {
		String status = ApplicationSettings.getInstance().get(context, "scannerStatus");
		if(TextUtils.isEmpty(status))
			return ScannerState.NONE;
		ScannerState state = fromString(status);
		return state == null ? ScannerState.NONE : state;
	}
	
	public static boolean getWebSecurity(Context context) {
		String savedWebSecurity = ApplicationSettings.getInstance().get(context, "webSecurity");
		if(TextUtils.isEmpty(savedWebSecurity)){
			ApplicationSettings.getInstance().put(context, "webSecurity", "1");
			savedWebSecurity = "1";
		}
		return savedWebSecurity.equals("1");
	}
	
	/**
	 * The setters write "1" or "0", matching the getters, which compare against "1".
	 */
	public static void setActivityMonitor(Context context, boolean active){
		String activityMonitor = active ? "1" : "0";
		ApplicationSettings.getInstance().put(context, "activitymonitor", activityMonitor);
	}
	
	public static void setApplicationLockStatus(Context context, boolean status) {
		ApplicationSettings.getInstance().putBoolean(context, "appLockStatus", status);
	}
	
	/**
	 * The given text is encrypted as is, without checking that it is numeric. A failure only
	 * prints the stack trace, so the previous stored value stays in place.
	 */
	public static void setAutoLockInterval(Context context, String minutes){
		try {
			ApplicationSettings.getInstance().put(context, "autoLockIntervalSIT", EncryptionOperations.encrypt("ENCRYPTION_PASSWORD_PLACEHOLDER", minutes));
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}
	
	/**
	 * Same as setAutoLockInterval, for the "blockSIT" key read by getBlockApp.
	 */
	public static void setBlockApp(Context context, String minutes){
		try {
			ApplicationSettings.getInstance().put(context, "blockSIT", EncryptionOperations.encrypt("ENCRYPTION_PASSWORD_PLACEHOLDER", minutes));
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}
	
	public static void setBrowserOverrideStatus(Context context, boolean status){
		ApplicationSettings.getInstance().putBoolean(context, "brwOverrideStatus", status);
	}
	
	public static void setDeviceAdmin(Context context, boolean admin){
		String devAdmin = admin ? "1" : "0";
		ApplicationSettings.getInstance().put(context, "deviceAdmin", devAdmin);
	}
	
	public static void setEnableAlerts(Context context, boolean enable){
		String value = enable ? "1" : "0";
		ApplicationSettings.getInstance().put(context, "enableAlerts", value);
	}
	
	public static void setGeoLocation(Context context, boolean enable){
		String value = enable ? "1" : "0";
		ApplicationSettings.getInstance().put(context, "geoLocation", value);
	}
	
	/**
	 * Stored encrypted under "invalidPIN"; getInvalidPIN decrypts it with the same fixed password.
	 */
	public static void setInvalidPIN(Context context, String invalidPIN){
		try {
			ApplicationSettings.getInstance().put(context, "invalidPIN", EncryptionOperations.encrypt("ENCRYPTION_PASSWORD_PLACEHOLDER", invalidPIN));
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}
	
	/**
	 * The flag must be saved before checkSecurityOptions runs, because that method reads it back
	 * to recompute browser override.
	 */
	public static void setParentalStatus(Context context , boolean status) {
		String value = status ? "1" : "0";
		ApplicationSettings.getInstance().put(context, "parentalControlStatus", value);
		checkSecurityOptions(context);
	}
	
	/**
	 * Writes the version as decimal text under key.name(), the form that getParentalVersion
	 * parses.
	 */
	public static void setParentalVersion(Context context, ParentalVersionKey key, long version) {
		String savedvalue = String.valueOf(version);
		ApplicationSettings.getInstance().put(context, key.name(), savedvalue);
	}
	
	public static void setRemoteLock(Context context, boolean remotelock){
		String value = remotelock ? "1" : "0";
		ApplicationSettings.getInstance().put(context, "remoteLock", value);
	}
	
	public static void setRemoteLockStarted(Context context, boolean rstart){
		ApplicationSettings.getInstance().putBoolean(context, "remoteLockStarted", rstart);
	}
	
	public static void setRemoteWipe(Context context, boolean remotewipe){
		String value = remotewipe ? "1" : "0";
		ApplicationSettings.getInstance().put(context, "remoteWipe", value);
	}
	
	/**
	 * Stores the enum name lowercased. getScannerState passes that text to
	 * StaticUtils.getEnumFromString and falls back to NONE if it yields null. A null state throws
	 * NullPointerException here.
	 */
	public static void setScannerState(Context context, ScannerState state){
		String status = state.name().toLowerCase().trim();
		ApplicationSettings.getInstance().put(context, "scannerStatus", status);
	}
	
	/**
	 * Like setParentalStatus, this saves the flag first, then recomputes browser override from
	 * both options.
	 */
	public static void setWebSecurity(Context context , boolean status) {
		String value = status ? "1" : "0";
		ApplicationSettings.getInstance().put(context, "webSecurity", value);
		checkSecurityOptions(context);
	}
	
}
