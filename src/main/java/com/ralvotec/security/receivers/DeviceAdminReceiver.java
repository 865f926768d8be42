package com.ralvotec.security.receivers;

/**
 * The app's device administrator component (policies in res/xml/device_admin.xml), named by
 * DeviceAdminManager when it asks for activation, locks, wipes or resets the password.
 */
public class DeviceAdminReceiver extends android.app.admin.DeviceAdminReceiver {
}
