/*
 * Binds each permission category, held as an AppInfo, to a row. It reuses the recycled view or
 * inflates the constructor's layout, and it writes the name, count and description on every call,
 * so no text from an earlier category remains.
 */
package com.ralvotec.security.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralvotec.security.R;
import com.ralvotec.security.model.AppInfo;

import java.util.ArrayList;

/**
 * Rows of the app audit: each permission category with its app count and description.
 */
public class CategoryAdapter extends ArrayAdapter<AppInfo> {

	private final int rowLayout;

	public CategoryAdapter(Context context, int rowLayout, ArrayList<AppInfo> categories) {
		super(context, rowLayout, categories);
		this.rowLayout = rowLayout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(getContext()).inflate(rowLayout, parent, false);
		// getItem reads the list passed to the constructor, so changes to that list appear after
		// notifyDataSetChanged.
		AppInfo category = getItem(position);
		((TextView) convertView.findViewById(R.id.appAuditCategoryName)).setText(category.getCategoryName());
		((TextView) convertView.findViewById(R.id.appAuditCategoryCount)).setText(category.getCategoryCount());
		((TextView) convertView.findViewById(R.id.appAuditCategoryDescription)).setText(category.getCategoryDescription());
		return convertView;
	}
}
