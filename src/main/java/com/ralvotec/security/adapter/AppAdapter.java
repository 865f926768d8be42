/*
 * Fills one audit row per AppInfo. The list hands in a recycled row or null; a null row is
 * inflated from the layout given to the constructor. Icon, label and detail text are all set on
 * every call, so a reused row never shows the previous app.
 */
package com.ralvotec.security.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvotec.security.R;
import com.ralvotec.security.model.AppInfo;

import java.util.ArrayList;

/**
 * Rows of one audit category: each app's icon, name, package and the number of permissions it
 * requests. The rows look the same in every category.
 */
public class AppAdapter extends ArrayAdapter<AppInfo> {

	private final int rowLayout;

	public AppAdapter(Context context, int rowLayout, ArrayList<AppInfo> apps, String category) {
		super(context, rowLayout, apps);
		this.rowLayout = rowLayout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(getContext()).inflate(rowLayout, parent, false);
		// The permission count picks the plural form and is also the second format argument after
		// the package name. For example, 3 permissions picks the "other" form with the arguments
		// (package, 3), and 1 picks the "one" form.
		AppInfo app = getItem(position);
		((ImageView) convertView.findViewById(R.id.appAuditAppIcon)).setImageDrawable(app.getIcon());
		((TextView) convertView.findViewById(R.id.appAuditAppLabel)).setText(app.getLabel());
		((TextView) convertView.findViewById(R.id.appAuditAppDetail)).setText(getContext().getResources()
				.getQuantityString(R.plurals.appaudit_permission_count, app.getPermissionCount(), app.getPackageName(), app.getPermissionCount()));
		return convertView;
	}
}
