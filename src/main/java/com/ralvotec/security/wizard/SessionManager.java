package com.ralvotec.security.wizard;

import android.content.Context;

import com.ralvotec.security.common.ApplicationSettings;
import com.ralvotec.security.common.Configuration;

/**
 * The account session: the credentials the account server's later requests carry (the licence
 * check, unlock codes, settings sync) and the signed-in user.
 */
public class SessionManager {

	private static final SessionManager INSTANCE = new SessionManager();

	public static SessionManager getInstance() {
		return INSTANCE;
	}

	public void saveCredentials(Context context, String email, String passwordHash) {
		ApplicationSettings.getInstance().put(context, ApplicationSettings.KEY_USERNAME, email);
		ApplicationSettings.getInstance().put(context, ApplicationSettings.KEY_PASSWORD, passwordHash);
	}

	/** The signed-in user is the account the credentials name. */
	public void refresh(Context context) {
		Configuration.setUser(ApplicationSettings.getInstance().get(context, ApplicationSettings.KEY_USERNAME));
	}
}
