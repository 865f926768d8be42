/*
 * Provides the base for the app's screens: it wires the five footer tabs, keeps a static list of
 * live activities and runs one shared auto-lock countdown. When the countdown ends, it either
 * closes the app or checks the license in the background and then shows the lock screen. The
 * startActivity overrides clear launchingActivity, so onUserLeaveHint can tell an in-app launch
 * from the user leaving. Leaving the app sets lockPending, and the next onStart consumes it to
 * show the lock screen. Subclasses must set their content view before calling setupTabs, because
 * the tabs are found by view id.
 */
package com.ralvotec.security.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bd.android.shared.Utils;
import com.ralvotec.security.R;
import com.ralvotec.security.common.AccountStatus;
import com.ralvotec.security.common.ApplicationSettings;
import com.ralvotec.security.common.Configuration;
import com.ralvotec.security.common.SITGlobalSettings;
import com.ralvotec.security.common.StaticUtils;
import com.ralvotec.security.model.ScannerState;
import com.ralvotec.security.service.AccountService;
import com.ralvotec.security.malware.ProtectionActivity;
import com.ralvotec.security.parentalcontrol.ParentalControlActivity;
import com.ralvotec.security.receivers.ScreenReceiver;

import java.util.Vector;

public class SITBaseActivity extends Activity
{
	/**
	 * Subclasses may clear this to keep onStart and onUserLeaveHint from locking or exiting.
	 */
	protected boolean autoLockEnabled = true;
	protected boolean launchingActivity = true;
	/**
	 * Static, so one countdown is shared by every activity; each onCreate replaces it with a new
	 * one.
	 */
	private static AutoLockTimer lockTimer = null;
	private Activity ownerActivity;
	/**
	 * Each activity is added in onCreate and removed in onDestroy.
	 */
	public static Vector<Activity> activityStack = new Vector<Activity>();
	private boolean lockPending = false;

	protected void setupTabs()
	{
		// All five tabs are bound with disable false; a tab missing from the current layout is
		// skipped inside setupTab.
		setupTab( false, ProtectionActivity.class, R.id.tabProtection,     R.drawable.protection_small,     R.string.protection,		Color.WHITE );
		setupTab( false, ParentalControlActivity.class,     R.id.tabParental,     R.drawable.parentalcontrols_small, R.string.parentalcontrols_small, Color.WHITE );
		setupTab( false, SITEventViewerActivity.class,    R.id.tabActivity,     R.drawable.activitymonitoring_small,           R.string.activitymonitoring_small,           Color.WHITE );
		setupTab( false, AntiTheftActivity.class,          R.id.tabAntiTheft,    R.drawable.anti_theft_small,       R.string.antitheft,    Color.WHITE );
		setupTab( false, SettingsActivity.class,                 R.id.tabSettings,     R.drawable.settings_small,         R.string.settingsreskin,         Color.WHITE );
	}

	private void setupTab( boolean disable, Class< ? > tabClass, int tabId,
			   				int iconId, int textId, int textColor )
	{
		LinearLayout tab = (LinearLayout) findViewById( tabId );
		if ( tab == null )
			return;
		// Set the text
		TextView textItem = (TextView) tab.findViewById( R.id.tabFooterTextItem );
		if ( textItem != null )
		{
			textItem.setText( textId );
			textItem.setTextColor( textColor );
		}
		// Set the image
		ImageView imageView = (ImageView) tab.findViewById( R.id.tabFooterImage );
		if( imageView != null)
			imageView.setImageResource( iconId );
		// Tab behavior will only be set when disable is false
		if ( !disable )
		{
			// Only the anti-theft tab carries the extra isFromDashboard=true.
			if ( tabClass == AntiTheftActivity.class )
			{
				bindTabClick(tabId, tabClass, "isFromDashboard", "true");
			}
			else
			{
				bindTab( tabId, tabClass );
			}
		}
	}
	
	@SuppressLint("SourceLockedOrientationActivity")
	protected void lockPortraitOrientation()
	{
		// The orientation is locked only when the isTablet resource is false, and any failure is
		// ignored.
		if ( !getResources().getBoolean( R.bool.isTablet ) )
		{
			try
			{
				setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
			}
			catch ( Exception e )
			{
			}
		}
	}

	private class AccountCheckTask extends AsyncTask<Void, Void, Boolean>
	{
		public AccountCheckTask( Activity addActivity ) {
			
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return Boolean.valueOf( isLicenseInvalid() );
		}

		@Override
		protected void onPostExecute( Boolean isLicenseInvalid ) {
			// An invalid license cancels the shared timer and shows no lock screen.
			if ( isLicenseInvalid.booleanValue() == true ) {
				cancelLockTimer();
			} else {
				// A valid license shows the lock screen if ScreenReceiver asks for a lock or this
				// activity is no longer on top.
				if ( ScreenReceiver.lockRequired == true || !StaticUtils.isActivityOnTop( SITBaseActivity.this ) ) {
					ScreenReceiver.showLockScreen( SITBaseActivity.this, false );
				}
			}
		}
	}
	
	private boolean isLicenseInvalid() {
		StaticUtils.tryToChangeAppPID( this );
		try {
			String userId = ApplicationSettings.getInstance().get(this, "open_id");
			String username = ApplicationSettings.getInstance().get(this, "login");
			String password = ApplicationSettings.getInstance().get(this, "reg_password");
			String androidID = Utils.getDeviceHash(this);
			// If any stored credential or the device hash is null, no check runs and the license
			// counts as valid.
			if ( userId != null && username != null && password != null && androidID != null ) {
				String proxyAccountXML = "";
				// Offline, no status is fetched and the empty string goes to AccountStatus.
				if ( StaticUtils.isPhoneConnected( SITBaseActivity.this ) ) {
					proxyAccountXML = AccountService.getAccountStatus( userId, username, password, androidID, "5.3" );
				}
				AccountStatus i = new AccountStatus( SITBaseActivity.this, proxyAccountXML );
				if ( i.isLicenseDeleted() ) {
					return true;
				}
				if ( i.isValid() == false ) {
					return true;
				}
			}
		} catch ( Exception e ) {
			e.printStackTrace();
			return true;
		}
		return false;
	}

	public static void cancelLockTimer() {
		if ( lockTimer != null ) {
			lockTimer.cancel();
		}
	}

	private class AutoLockTimer extends CountDownTimer {
		public AutoLockTimer( long millisInFuture, long countDownInterval ) {
			super( millisInFuture, countDownInterval );
		}

		@Override
		public void onFinish() {
			// If wizardCompleted is empty, the app exits instead of checking the license.
			if ( TextUtils.isEmpty( ApplicationSettings.getInstance().get( SITBaseActivity.this, "wizardCompleted" ) ) ) {
				cancelLockTimer();
				StaticUtils.exitAppWithoutConfirmation( SITBaseActivity.this );
			} else {
				// The license check makes a network call, so it runs in an AsyncTask;
				// onPostExecute then acts on the UI thread.
				AccountCheckTask i = new AccountCheckTask( SITBaseActivity.this );
				i.execute();
			}
		}

		@Override
		public void onTick( long millisUntilFinished ) {
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		overridePendingTransition(0, 0);
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		getWindow().setWindowAnimations(0);
		lockPortraitOrientation();
		ScreenReceiver.registerActivity( this );
		ScreenReceiver.register( this );
		ownerActivity = this;
		// Registration and the fresh lock timer happen on every creation, so the newest activity
		// owns the countdown.
		SITBaseActivity.activityStack.add( this );
		restartLockTimer( this );
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		try
		{
			ScreenReceiver.unregister( this );
			// The index check means only an activity still in the list is removed.
			if ( SITBaseActivity.activityStack.indexOf( this ) >= 0 )
			{
				SITBaseActivity.activityStack.remove( this );
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		overridePendingTransition(0, 0);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		ScreenReceiver.activityVisible = true;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// lockPending is cleared as it is read, so a leave shows the lock screen once; returning
		// early skips the tab update.
		if ( lockPending && autoLockEnabled )
		{
			lockPending = false;
			ScreenReceiver.showLockScreen(this, false);
			return;
		}
		else if ( autoLockEnabled && !Configuration.isUserLogged() )
		{
			ScreenReceiver.showLockScreen( this, false );
		}
		updateProtectionTab();
	}

	public void updateProtectionTab()
	{
		LinearLayout tab = (LinearLayout) findViewById( R.id.tabProtection );
		if ( tab != null )
		{
			updateTabColor( this, tab );
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onUserInteraction()
	{
		super.onUserInteraction();
		// Every touch or key press restarts the countdown from its full length.
		resetLockTimer();
	}

	@Override
	protected void onUserLeaveHint()
	{
		// launchingActivity is false only right after one of the startActivity overrides, so
		// leaving to open an in-app screen does not lock.
		if ( launchingActivity && autoLockEnabled )
		{
			if ( !RemoteMessageNotificationActivity.isForeground  )
			{
				// Sets the flag for the next onStart, clears Configuration, closes the app and
				// stops the countdown.
				lockPending = true;
				Configuration.clear();
				StaticUtils.exitAppWithoutConfirmation( getApplicationContext() );
				cancelLockTimer();
			}
		}
		// Reset so that the next leave hint without an in-app launch counts as the user leaving.
		launchingActivity = true;
		super.onUserLeaveHint();
	}

	@Override
	public void startActivity(Intent intent)
	{
		// Every launch from these activities records the caller's class name, unless the intent
		// already names one (the Dashboard rows and the tabs name the target), and marks the next
		// leave hint as in-app.
		if (!intent.hasExtra("callingActivity"))
			intent.putExtra("callingActivity", this.getClass().getName());
		launchingActivity = false;
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		overridePendingTransition(0, 0);
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode)
	{
		// Same stamping and in-app marking as startActivity.
		if (!intent.hasExtra("callingActivity"))
			intent.putExtra("callingActivity", this.getClass().getName());
		launchingActivity = false;
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		overridePendingTransition(0, 0);
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public void startActivityFromChild(Activity child, Intent intent, int requestCode)
	{
		// Same stamping and in-app marking as startActivity.
		if (!intent.hasExtra("callingActivity"))
			intent.putExtra("callingActivity", this.getClass().getName());
		launchingActivity = false;
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		overridePendingTransition(0, 0);
		super.startActivityFromChild(child, intent, requestCode);
	}

	@Override
	public boolean startActivityIfNeeded(Intent intent, int requestCode)
	{
		// Same stamping and in-app marking as startActivity.
		if (!intent.hasExtra("callingActivity"))
			intent.putExtra("callingActivity", this.getClass().getName());
		launchingActivity = false;
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		overridePendingTransition(0, 0);
		return super.startActivityIfNeeded(intent, requestCode);
	}

	private void bindTab( int tabId, final Class< ? > tabClass )
	{
		bindTabClick(tabId, tabClass, null, null);
	}

	private void bindTabClick(int tabId, final Class< ? > tabClass, final String extraKey, final String extraValue)
	{
		LinearLayout tab = (LinearLayout) findViewById( tabId );
		if ( tab == null )
			return;

		tab.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				// NOTE: We prevent press the same button
				if( tabClass == ownerActivity.getClass() )
				{
					return;
				}

				Intent intent = new Intent(SITBaseActivity.this, tabClass);
				
				if (extraKey != null && extraValue != null)
					intent.putExtra(extraKey, extraValue);
				
				// Names the target class, so the startActivity override leaves the extra
				// unchanged.
				intent.putExtra("callingActivity", tabClass.getName());
				startActivity(intent);
				overridePendingTransition(0, 0);
			}
		} );
	}

	/**
	 * Synchronized on this activity; it cancels whatever timer is shared and starts a new one from
	 * the current setting.
	 */
	public synchronized void restartLockTimer(Context context) {
		if ( lockTimer != null ) {
			lockTimer.cancel();
		}
		lockTimer = null;
		startLockTimer( context );
	}

	public synchronized void resetLockTimer() {
		// cancel then start runs the same countdown again from its full duration; nothing happens
		// if no timer exists yet.
		if ( lockTimer != null ) {
			lockTimer.cancel();
			lockTimer.start();
		}
	}

	private void startLockTimer( Context context )
	{
		String autoLockTimeSetting = SITGlobalSettings.getAutoLockOptions( context );
		// The setting is read as whole minutes; for example, "5" gives 5 × 60 × 1000 = 300000 ms,
		// with a tick every 1000 ms.
		long timeoutMillis = Long.valueOf( autoLockTimeSetting );
		timeoutMillis = timeoutMillis * 60 * 1000;

		lockTimer = new AutoLockTimer( timeoutMillis, 1000 );
		lockTimer.start();
	}

	private void setTabContent( LinearLayout tab, int icon, int title, int textColor )
	{
		// Set the text
		TextView textItem = (TextView) tab.findViewById( R.id.tabFooterTextItem );
		if ( textItem != null )
		{
			textItem.setText( title );
			textItem.setTextColor( textColor );
		}
		ImageView imageView = (ImageView) tab.findViewById( R.id.tabFooterImage );
		if( imageView != null )
		{
			imageView.setImageResource( icon );
		}
	}

	private void updateTabColor( Activity ownerActivity, LinearLayout tab )
	{
		ScannerState state = SITGlobalSettings.getScannerState( ownerActivity );

		// NONE leaves the tab as it is; every other state sets a background colour and the same
		// icon and text. INFECTED and unknown states share one colour.
		switch ( state )
		{
		case NONE:
			break;
		case SUCCESS:
			tab.setBackgroundColor( 0xFF83C452 );
			setTabContent( tab, R.drawable.protection_small,
					R.string.protection, Color.WHITE );
			break;
		case INFECTED:
			tab.setBackgroundColor( 0xFFE50000 );
			setTabContent( tab, R.drawable.protection_small,
					R.string.protection, Color.WHITE );
			break;
		case CAUTION:
			tab.setBackgroundColor( 0xFFFFAC00 );
			setTabContent( tab, R.drawable.protection_small,
					R.string.protection, Color.WHITE );
			break;
		default:
			tab.setBackgroundColor( 0xFFE50000 );
			setTabContent( tab, R.drawable.protection_small,
					R.string.protection, Color.WHITE );
		}
	}
}
