package com.ralvotec.security;

import android.app.Application;
import android.content.Context;

import com.lantavia.scanner.Scanner;

/**
 * The app's process start: keeps the application context for the classes that have none
 * (AccountService's server address) and sets up what every screen needs before the first one opens:
 * the scan SDK, whose setup also initialises the cloud settings.
 */
public class SITApplication extends Application {

	private static SITApplication instance;

	public static Context getContext() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		Scanner.initialize(this);
	}
}
