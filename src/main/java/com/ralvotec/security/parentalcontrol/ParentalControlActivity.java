package com.ralvotec.security.parentalcontrol;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.ralvotec.security.R;
import com.ralvotec.security.activities.SITBaseActivity;
import com.ralvotec.security.common.SITGlobalSettings;
import com.ralvotec.security.dao.UrlDao;
import com.ralvotec.security.model.BlockedSite;

import java.util.ArrayList;

/**
 * Opened from the Dashboard row and the footer tab: switches parental control on and off and keeps
 * the list of blocked sites, which the browser refuses while it is on. A tap on a listed site puts
 * it in the field to be changed.
 */
public class ParentalControlActivity extends SITBaseActivity {

	private final ArrayList<BlockedSite> sites = new ArrayList<BlockedSite>();
	private ArrayAdapter<String> adapter;
	/** The listed site being changed; null while the field adds a new one. */
	private BlockedSite editing;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.parental_control);
		setupTabs();

		ToggleButton onOff = (ToggleButton) findViewById(R.id.parentalOnOff);
		onOff.setChecked(SITGlobalSettings.getParentalStatus(this));
		onOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean on) {
				SITGlobalSettings.setParentalStatus(ParentalControlActivity.this, on);
			}
		});

		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = (ListView) findViewById(R.id.parentalSites);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				editing = sites.get(position);
				((EditText) findViewById(R.id.parentalSiteInput)).setText(editing.getUrl());
				((Button) findViewById(R.id.parentalSaveButton)).setText(R.string.parental_save_btn);
			}
		});
		findViewById(R.id.parentalSaveButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveSite();
			}
		});
		loadSites();
	}

	private void saveSite() {
		EditText input = (EditText) findViewById(R.id.parentalSiteInput);
		String url = input.getText().toString().trim();
		if (url.length() == 0)
			return;
		UrlDao dao = UrlDao.getInstance();
		if (editing != null) {
			editing.setUrl(url);
			dao.updateUrl(this, editing);
		} else if (!dao.containsUrl(this, url)) {
			dao.addUrl(this, url);
		}
		editing = null;
		input.setText("");
		((Button) findViewById(R.id.parentalSaveButton)).setText(R.string.parental_add_btn);
		loadSites();
	}

	private void loadSites() {
		sites.clear();
		sites.addAll(UrlDao.getInstance().getUrls(this));
		adapter.clear();
		for (BlockedSite site : sites)
			adapter.add(site.getUrl());
	}
}
