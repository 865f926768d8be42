/*
 * Shows the recorded activity log in a list and offers a switch that turns activity monitoring on
 * or off, plus a button that clears the log. Records are read from the shared ActivityDao on a
 * worker thread. They are handed to the UI thread and wrapped in a new EventLogAdapter. The first
 * load shows a progress dialog that cannot be cancelled; a load started by the switch runs without
 * one. Flipping the switch first logs the change, then stores the setting, then reloads the list.
 */
package com.ralvotec.security.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ralvotec.security.R;
import com.ralvotec.security.common.AutosizeDialog;
import com.ralvotec.security.common.SITGlobalSettings;
import com.ralvotec.security.adapter.EventLogAdapter;
import com.ralvotec.security.dao.ActivityDao;
import com.ralvotec.security.model.ActivityRecord;

import java.util.ArrayList;
import java.util.Date;

public class SITEventViewerActivity extends SITBaseActivity
{
	private EventLogAdapter eventAdapter = null;
	private ActivityDao eventLog = null;

	private void showLoadingDialog()
	{
		ProgressDialog progress = new ProgressDialog( this );
		progress.setTitle( R.string.please_wait );

		String message = getString(R.string.loading_activity_man_list);
		progress.setMessage( message );
		progress.setCancelable( false );

		// The load starts before the dialog is shown; the worker thread dismisses the dialog when
		// it is done.
		loadEventsAsync( progress );
		progress.show();
	}

	private void setupButtons()
	{
		Button homeButton = (Button) findViewById( R.id.myActivityHeaderHomeButton );
		if ( homeButton != null )
		{
			homeButton.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick( View view )
				{
					
					Intent i = new Intent(SITEventViewerActivity.this, DashboardActivity.class);
					startActivity(i);
					overridePendingTransition(0, 0);
					// Finishing removes this screen, so going back from the Dashboard does not
					// return here.
					finish();
				}
			} );
		}

		Button clearButton = (Button) findViewById( R.id.myActivityHeaderClearButton );
		if ( clearButton != null )
		{
			clearButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					showClearConfirmDialog();
				}
			});
		}

		ToggleButton toggleActivityMonitoring = (ToggleButton) findViewById( R.id.activityMonitorOnOff );
		if ( toggleActivityMonitoring != null )
		{
			boolean activityMonitorStatus = SITGlobalSettings.getActivityMonitor( this );
			// The state is set before the listener is attached, so restoring the saved value
			// neither logs a change nor reloads the list.
			toggleActivityMonitoring.setChecked(activityMonitorStatus);
			toggleActivityMonitoring.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
				{
					SITEventViewerActivity.this.logActivityMonitorToggle( isChecked );
					// The change is logged before the new setting is saved, and the list is
					// reloaded so the new record appears.
					SITGlobalSettings.setActivityMonitor( SITEventViewerActivity.this, isChecked );
					SITEventViewerActivity.this.loadEventsAsync( null );
				}
			});
		}
	}

	private void showClearConfirmDialog()
	{
		final AutosizeDialog dialog = new AutosizeDialog( this, R.style.DialogTheme );
		dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
		dialog.setContentView( R.layout.alert_custom_message );
		dialog.show();
		View curView = dialog.findViewById( R.id.tv_custom_title_msg );
		if ( curView != null ) {
			((TextView) curView).setText( R.string.alert_msg_actmonitor );
		}
		curView = dialog.findViewById( R.id.tv_custom_title_summary );
		if ( curView != null ) {
			((TextView) curView).setText( R.string.alert_msg_actmonitor_summary );
		}
		Button button = (Button) dialog.findViewById( R.id.cancelButton );
		if ( button != null ) {
			button.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
					}
				});
		}
		button = (Button) dialog.findViewById( R.id.acceptButton );
		if ( button != null ) {
			button.setOnClickListener(
					new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							try
							{
								// The log is cleared only when the list shows at least one record;
								// the dialog closes either way through finally.
								if ( null != eventAdapter && eventAdapter.getCount() > 0 )
								{
									ActivityDao.getInstance().clearActivities( SITEventViewerActivity.this );
									eventAdapter.clear();
									eventAdapter.notifyDataSetChanged();
								}
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
							finally
							{
								dialog.dismiss();
							}
						}
					});
		}
}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState );

		// The layout must exist before setupButtons and setupTabs, which look up their views by
		// id.
		setContentView( R.layout.event_viewer_activity );

		setupButtons();
		super.setupTabs();

		// eventLog stays null until here; logActivityMonitorToggle checks for null before using
		// it.
		eventLog = ActivityDao.getInstance();

		showLoadingDialog();
	}

	private void loadEventsAsync( final ProgressDialog progress )
	{
		Thread getEventsThread = new Thread()
		{
			@Override
			public void run()
			{
				// Each load gets its own local list, so two loads running at once do not share a
				// result.
				ActivityDao eventLog = ActivityDao.getInstance();
				ArrayList<ActivityRecord> loaded;
				try 
				{
					// This load's own list: another load may run at the same time.
					loaded = eventLog.getActivities( SITEventViewerActivity.this );
					Thread.sleep(100);
				} 
				catch (Exception e) 
				{
					// On failure, events is null, the progress dialog is still dismissed and the
					// list is left unchanged.
					loaded = null;
					e.printStackTrace();
				}
				final ArrayList<ActivityRecord> events = loaded;
				if ( progress != null )
				{
					try
					{
						progress.dismiss();
					}
					catch ( Exception e )
					{
						e.printStackTrace();
					}
				}
	
				if (events != null)
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							showEvents(events);
						}
					});
				}
			}
		};
	
		getEventsThread.start();
	}

	public void showEvents(ArrayList<ActivityRecord> events)
	{
		if ( events == null ) return;

		// An empty result leaves the list view and eventAdapter as they were; a non-empty result
		// replaces the adapter.
		if (events.size() > 0)
		{
			eventAdapter = new EventLogAdapter(SITEventViewerActivity.this, R.layout.eventview_listview_item, events);
			ListView eventlv = (ListView) findViewById(R.id.custom_lv_events);
			if ( eventlv != null )
				eventlv.setAdapter(eventAdapter);
		}
	}

	private void logActivityMonitorToggle( boolean on )
	{
		if ( null != eventLog )
		{
			long dateMilis = new Date().getTime();
			String state = getString( on ? R.string.ON : R.string.OFF );
			// The text is the monitor label, then the state label, then the localized ON or OFF
			// word, stamped with the current time in milliseconds.
			String activityDescription = getString( R.string.activity_monitor_txt_lbl ).concat( getString( R.string.activity_monitor_state_lbl ) ).concat( state );
			eventLog.recordActivity( this, activityDescription, dateMilis );
		}
	}
}
