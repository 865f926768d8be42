/*
 * Binds each ActivityRecord to an event row. It reuses the recycled view or inflates the
 * constructor's layout, and on every call it writes the event's date and time along with its
 * description.
 */
package com.ralvotec.security.adapter;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralvotec.security.R;
import com.ralvotec.security.model.ActivityRecord;

import java.util.ArrayList;
import java.util.Date;

/**
 * Rows of the event viewer: each event's date and description.
 */
public class EventLogAdapter extends ArrayAdapter<ActivityRecord> {

	private final int rowLayout;

	public EventLogAdapter(Context context, int rowLayout, ArrayList<ActivityRecord> events) {
		super(context, rowLayout, events);
		this.rowLayout = rowLayout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(getContext()).inflate(rowLayout, parent, false);
		ActivityRecord event = getItem(position);
		// getDate is read as milliseconds since the epoch. The date and time formats follow the
		// device's locale and its 12/24-hour setting, and they are joined by a single space, so
		// the same event reads differently from one device to another.
		Date date = new Date(event.getDate());
		((TextView) convertView.findViewById(R.id.eventDate)).setText(
				DateFormat.getDateFormat(getContext()).format(date) + " " + DateFormat.getTimeFormat(getContext()).format(date));
		((TextView) convertView.findViewById(R.id.eventDescription)).setText(event.getDescription());
		return convertView;
	}
}
