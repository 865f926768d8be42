/*
 * Lists installed apps for one permission category, or all of them when no category is given, and
 * opens an app's system settings page on tap. onCreate reads the category from the intent, fills
 * the header and seeds the category buckets. It then starts a worker thread that scans installed
 * packages and files each non-system or updated system app into buckets by the permissions it
 * holds. The thread merges the requested buckets into a label-sorted list with no repeated
 * package, logs a summary and hands the list to the UI thread. When the user returns from a
 * settings page and that package is gone, it is dropped from the list, the list is redrawn and any
 * stored threat for it is removed.
 */
package com.ralvotec.security.appaudit;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lantavia.scanner.ScanUtils;
import com.ralvotec.security.R;
import com.ralvotec.security.activities.SITBaseActivity;
import com.ralvotec.security.adapter.AppAdapter;
import com.ralvotec.security.common.BDScanResponse;
import com.ralvotec.security.dao.ActivityDao;
import com.ralvotec.security.dao.ThreatDao;
import com.ralvotec.security.model.AppInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SITAppAuditInstalledAppsActivity extends SITBaseActivity
{
	private AppAdapter adapter = null;
	/**
	 * Set on the worker thread by loadInstalledAppsAsync and read on the UI thread; a failed load
	 * leaves it null, and then nothing is shown.
	 */
	private ArrayList<AppInfo> installedApps = null;
	/**
	 * Maps category name to its apps. addAppToCategories adds through get() on fixed keys, so
	 * initCategoryMap must put every key it uses, "All" included, before a scan.
	 */
	private HashMap<String,ArrayList<AppInfo>> appsByCategory = new HashMap<String,ArrayList<AppInfo>>();
	/**
	 * Filter taken from the intent; empty or null means every bucket, and it also picks the header
	 * text and the log wording.
	 */
	private String categoryName = "";
	/**
	 * Package whose settings page was opened last, read back in onActivityResult.
	 */
	private String pendingPackageName = "";
    /**
     * Request code that ties onActivityResult to openAppSettings.
     */
    static final int ACT_APPLICATION_DETAILS = 10101;
	
	/**
	 * Rebuilds installedApps without the entries whose package name matches ignoring case, and
	 * does nothing if no list has been loaded; the old list object is cleared before the new one
	 * replaces it.
	 */
	private void removeAppByPackage(String packageName)
	{
		if(installedApps == null)
			return;
		
		ArrayList<AppInfo> newList = new ArrayList<AppInfo>();
		
		for(AppInfo ai : this.installedApps)
		{
			if(ai.getPackageName().equalsIgnoreCase(packageName) == false)
			{
				newList.add(ai);
			}
		}
		
		installedApps.clear();
		installedApps = newList;
	}
	
	/**
	 * Shows a progress dialog that cannot be cancelled while a background thread scans and
	 * filters; the UI is touched through runOnUiThread, and only once a non-null list is ready.
	 */
	private void loadInstalledAppsAsync(final String categoryName)
	{
		 final ProgressDialog dialog = new ProgressDialog(this);
		 dialog.setTitle(R.string.please_wait);
		 dialog.setMessage(getString(R.string.loading_app_list_msg));
		 dialog.setCancelable(false);

		 Thread dataThread = new Thread()
		 {
			 @Override
			 public void run()
			 {
				 try
				 {
					 // Must run before getFilteredApps, which reads the buckets this fills; the
					 // buckets themselves come from initCategoryMap, which onCreate calls first.
					 scanInstalledApps(SITAppAuditInstalledAppsActivity.this);
					 installedApps = getFilteredApps(categoryName);
					 // Any exception in this block, including an interrupt during this 100 ms
					 // pause, lands in the catch, which nulls the list so the UI update is
					 // skipped.
					 Thread.sleep(100);	
				 }
				 catch(Exception ex)
				 {
					 installedApps = null;
					 ex.printStackTrace();
				 }
				 
				 if(dialog != null)
				 {
					 try
					 {
						 // A failure to dismiss is printed and swallowed, so the list is still
						 // shown.
						 dialog.dismiss();
					 }
					 catch(Exception e)
					 {
						 e.printStackTrace();
					 }
				 }
				 
				 //Update UI.
				 if(installedApps != null)
				 {
					 runOnUiThread(new Runnable() 
					 {
		                  public void run() 
		                  {
		                	  showAppList(installedApps);
	                      }
		             });
				 }
			 }
		 };
		 
		 dataThread.start();
		 dialog.show();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.appaudit_installed_apps_activity);
		super.setupTabs();
		this.setupBackButton();
		this.installedApps = new ArrayList<AppInfo>();
		// Null when the extra is absent; each later use checks it with TextUtils.isEmpty, so null
		// acts like the empty all-apps filter.
		this.categoryName = getIntent().getStringExtra("installedAppCategName");
		String categDescription = getIntent().getStringExtra("installedAppCategDescription");
		this.updateHeader(categoryName, categDescription);
		// Must come before loadInstalledAppsAsync, because addAppToCategories adds through get()
		// on these keys.
		this.initCategoryMap();
		this.loadInstalledAppsAsync(categoryName);
	
	}

	private void initCategoryMap()
	{
		// A new map on each call, holding the six keys addAppToCategories looks up; "All" collects
		// only apps that hold none of the five watched permission sets.
		this.appsByCategory = new HashMap<String,ArrayList<AppInfo>>();
		appsByCategory.put("Contacts", new ArrayList<AppInfo>());
		appsByCategory.put("Messages", new ArrayList<AppInfo>());
		appsByCategory.put("Call History", new ArrayList<AppInfo>());
		appsByCategory.put("Location", new ArrayList<AppInfo>());
		appsByCategory.put("Billing", new ArrayList<AppInfo>());
		appsByCategory.put("All", new ArrayList<AppInfo>());
	}
	
	/**
	 * Runs on the worker thread. Asks for installed packages with their permissions and, for each
	 * that is not a system app or is an updated system app, gets five yes/no answers from
	 * hasAnyPermission and files the app through addAppToCategories. Every flag is reassigned for
	 * each package, so no value carries over from the previous one.
	 */
	public void scanInstalledApps(Context context) 
	{
		PackageManager localPackageManager = context.getPackageManager();
		List<PackageInfo> localListpackageInfo = localPackageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS);
		Boolean readMessagesPermission = false;
		Boolean readCallHistoryPermission = false;
		Boolean getLocationPermission = false;		
		Boolean useBillingPermission = false;
		Boolean accessAccountsPermission = false;
		
		for (int j = 0; j < localListpackageInfo.size(); j++) 
		{
			int flags = (localListpackageInfo.get(j)).applicationInfo.flags;

			// Skip system apps unless they were updated
			if ((flags & ApplicationInfo.FLAG_SYSTEM) == 0|| (flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) 
			{
				String pkg = localListpackageInfo.get(j).packageName; 
				getLocationPermission = hasAnyPermission(localPackageManager, pkg,
						android.Manifest.permission.ACCESS_COARSE_LOCATION,
						android.Manifest.permission.ACCESS_FINE_LOCATION,
						android.Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS,
						android.Manifest.permission.ACCESS_NETWORK_STATE,
						android.Manifest.permission.CONTROL_LOCATION_UPDATES,
						android.Manifest.permission.INSTALL_LOCATION_PROVIDER,
						android.Manifest.permission.ACCESS_WIFI_STATE,
						android.Manifest.permission.CHANGE_WIFI_MULTICAST_STATE,
						android.Manifest.permission.CHANGE_WIFI_STATE,
						android.Manifest.permission_group.LOCATION);
	
				// True for a granted CALL_PHONE or for either of the two billing-related names
				// listed.
				useBillingPermission = hasAnyPermission(localPackageManager,pkg,
						    android.Manifest.permission.CALL_PHONE,
							"android.permission-group.COST_MONEY",
							"com.android.vending.BILLING");
	
				readMessagesPermission = hasAnyPermission(localPackageManager, pkg,
						android.Manifest.permission.READ_SMS,
						android.Manifest.permission.RECEIVE_SMS,
						android.Manifest.permission.SEND_SMS,
						android.Manifest.permission.RECEIVE_MMS,
						android.Manifest.permission.RECEIVE_WAP_PUSH);
	
				readCallHistoryPermission = hasAnyPermission(localPackageManager,
										pkg,
										android.Manifest.permission.READ_CALL_LOG,
										android.Manifest.permission.WRITE_CALL_LOG,
										android.Manifest.permission.MODIFY_PHONE_STATE, // allows reconfiguring the device's phone settings 
										android.Manifest.permission.READ_PHONE_STATE, // allows read access to the device state 
										android.Manifest.permission.READ_LOGS, // allows the application to read the system's various log files.
										"android.permission-group.PHONE_CALLS",
										android.Manifest.permission.PROCESS_OUTGOING_CALLS,
										"com.android.browser.permission.READ_HISTORY_BOOKMARKS",
										"com.android.browser.permission.WRITE_HISTORY_BOOKMARKS"
										);
	
				accessAccountsPermission = hasAnyPermission(
												localPackageManager,
												pkg,
												android.Manifest.permission.READ_CONTACTS,
												android.Manifest.permission.WRITE_CONTACTS,
												android.Manifest.permission.GET_ACCOUNTS,
												android.Manifest.permission.MANAGE_ACCOUNTS,
												android.Manifest.permission.ACCOUNT_MANAGER,
												"android.permission-group.ACCOUNTS",
												"android.permission-group.PERSONAL_INFO");
				
				// Flags go in this order: messages, location, billing, call history, contacts;
				// addAppToCategories names the billing flag callPermission.
				this.addAppToCategories(localPackageManager, 
						localListpackageInfo, 
						j, 
						readMessagesPermission,
						getLocationPermission, 
						useBillingPermission, 
						readCallHistoryPermission, 
						accessAccountsPermission);
	
			}
		}
	}
	
	/**
	 * Merges each bucket whose key equals the filter ignoring case, or all buckets when the filter
	 * is empty or null, and keeps the first AppInfo seen per package name. One scan adds the same
	 * AppInfo object to every bucket the app qualifies for, so an app in both Messages and
	 * Location yields one row. Example: filter "location" matches "Location", while "All" gives
	 * only the apps with none of the watched permissions.
	 */
	protected ArrayList<AppInfo> getFilteredApps(String categoryNameToFilter)
	{
		ArrayList<AppInfo> result = new ArrayList<AppInfo>();
		HashMap<String,AppInfo> uniqueApps = new HashMap<String,AppInfo>();
	
		for(Map.Entry<String, ArrayList<AppInfo>> entry : this.appsByCategory.entrySet()) 
		{
			String currentCategory = entry.getKey();

			if (TextUtils.isEmpty(categoryNameToFilter) || categoryNameToFilter.equalsIgnoreCase(currentCategory))
			{
				ArrayList<AppInfo> nextAppList = entry.getValue();
			
				for(AppInfo nextApp : nextAppList)
				{
					String nextPackage = nextApp.getPackageName();

					if(!uniqueApps.containsKey(nextPackage))
					{
						uniqueApps.put(nextPackage,nextApp);
					}
				}
			}
		}
		
		for(Map.Entry<String, AppInfo> entry : uniqueApps.entrySet()) 
		{
			result.add(entry.getValue());
		}

		// Sorting is skipped for an empty result; the summary is logged either way, with a count
		// of zero.
		if(result.size() > 0)
			Collections.sort(result,new AppLabelComparator());
		
		this.logAuditSummary(result.size());

		return result;
	}
	
	/**
	 * Opens the system details page for the package through a URI such as
	 * "package:com.example.app" and remembers the package, so onActivityResult can check whether
	 * it was uninstalled.
	 */
	public void openAppSettings(String packageName)
	{
		Uri packageURI = Uri.parse("package:"+packageName);
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
        this.pendingPackageName = packageName;
        startActivityForResult(intent, ACT_APPLICATION_DETAILS);
	}
	
	/**
	 * Builds one AppInfo per package, holding uid, icon, label, package name and, when available,
	 * the number of requested permissions. It then adds that same object to each bucket whose flag
	 * is true, or to "All" when none is.
	 */
	private void addAppToCategories(
			PackageManager localPackageManager,
			List<PackageInfo> localListpackageInfo,
			int index,
			Boolean messagingPermission,
			Boolean locationPermission,
			Boolean callPermission,
			Boolean callHistoryPermission,
			Boolean contactsPermission)
	{
		String appTitle = localPackageManager.getApplicationLabel(localListpackageInfo.get(index).applicationInfo).toString();
		Drawable drawable = localListpackageInfo.get(index).applicationInfo.loadIcon(localPackageManager);
		String[] permissions = null;
		
		try 
		{
			// Stays null, leaving the permission count unset, when the package is no longer found
			// or requests no permissions.
			permissions = localPackageManager.getPackageInfo(localListpackageInfo.get(index).packageName, PackageManager.GET_PERMISSIONS).requestedPermissions;
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace();
		}
		
		AppInfo appInfo = new AppInfo();
		
		appInfo.setUid(localListpackageInfo.get(index).applicationInfo.uid);
		appInfo.setIcon(drawable);
		appInfo.setLabel(appTitle);
		appInfo.setPackageName(localListpackageInfo.get(index).packageName);
		
		if(permissions != null)
			appInfo.setPermissionCount(permissions.length);
		
		if (messagingPermission) 
			this.appsByCategory.get("Messages").add(appInfo);

		if (locationPermission)	
			this.appsByCategory.get("Location").add(appInfo);

		if (callPermission)	
			this.appsByCategory.get("Billing").add(appInfo);
		
		if (callHistoryPermission) 
			this.appsByCategory.get("Call History").add(appInfo);
		
		if (contactsPermission)	
			this.appsByCategory.get("Contacts").add(appInfo);
	
		// Only an app with all five flags false reaches "All", so "All" and the other buckets
		// never share an app.
		if (!messagingPermission && !locationPermission
				&& !callPermission && !callHistoryPermission && !contactsPermission)
		{
			this.appsByCategory.get("All").add(appInfo);
		}


	}

	/**
	 * Returns true at the first permission that the package manager reports as granted to pkg,
	 * checking in the order given; an empty list gives false.
	 */
	private Boolean hasAnyPermission(PackageManager localPackageManager, String pkg, String ... permissions)
	{

		for(String nextPerm : permissions)
		{
			if (localPackageManager.checkPermission(nextPerm, pkg) == PackageManager.PERMISSION_GRANTED)
            {
				return true;
            }
		}
		
		return false;
	}
	
	/**
	 * The title shows the category name or, when that is empty or null, a generic all-apps text;
	 * the description is set exactly as passed.
	 */
	private void updateHeader(String categoryName, String categDescription)
	{
		TextView title = (TextView)findViewById(R.id.installed_apps_title);
		
		if(title != null)
		{
			if(!TextUtils.isEmpty(categoryName))
			{
				title.setText(categoryName);
			}
			else
			{
				title.setText(R.string.all_installed_apps_info_txt);
			}
		}
		
		//Set descriptions.
		TextView contentDescription = (TextView)findViewById(R.id.tv_apaudit_text_content_description);
		
		if(contentDescription != null)
		{
			contentDescription.setText(categDescription);
		}
	}
	
	private void setupBackButton()
	{
		Button backButton = (Button) this.findViewById(R.id.myAppManagerItemsHeaderBackButton);
		
		if(backButton != null)
		{
			backButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					finish();
					// Turns off the transition animation for this finish.
					overridePendingTransition(0, 0);
				}
			});
		}
	}
	
	/**
	 * A null or empty list returns early and leaves the list view as it was.
	 */
	private void showAppList(ArrayList<AppInfo> infoList)
	{
		if(infoList == null) return;
		
		if(infoList.size() <= 0) return;

		// Makes a new adapter on each call, built with the current category name.
		this.adapter = new AppAdapter(this, R.layout.appaudit_item_list, infoList, categoryName);
		
		ListView lv = (ListView)findViewById(R.id.appaudit_lv_installed_apps);
		
		if(lv != null)
		{
			lv.setAdapter(this.adapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent, final View view,int position, long id) 
				{
	                // Only AppInfo rows open a settings page, the one for that row's package.
	                Object nextApp = parent.getItemAtPosition(position);
	                
	                if(nextApp != null && nextApp instanceof AppInfo)
	                {
	                	String packageName = ((AppInfo)nextApp).getPackageName(); 
	                	openAppSettings(packageName);
	                }
	            }
			});
		}
	}
	
	/**
	 * Acts on any return from the details screen (it always answers RESULT_CANCELED), only if the
	 * package is no longer installed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    if (requestCode == ACT_APPLICATION_DETAILS)
	    {
	        	// pendingPackageName comes from the last openAppSettings call; the app is dropped
	        	// only when ScanUtils reports that it is no longer installed.
	        	boolean removeApp = !ScanUtils.isPackageInstalled(this, this.pendingPackageName);
	        	
	        	if(removeApp)
	        	{
	        		this.removeAppByPackage(pendingPackageName);
	        		
	        		if(this.installedApps != null)
					 {
						 runOnUiThread(new Runnable() 
						 {
			                  public void run() 
			                  {
			                	  showAppList(installedApps);
			                	  // Reads pendingPackageName when the runnable runs, so the threat
			                	  // cleanup uses the same package that was just removed.
			                	  refreshScannerState(SITAppAuditInstalledAppsActivity.this, pendingPackageName);
		                      }
			             });
					 }
	        	}
	    }
	}
	
	/**
	 * Drops the removed package's stored threat and recomputes the scanner state, only when it had
	 * one.
	 */
	private void refreshScannerState(Context context, String packageName)
	{
		if(ThreatDao.getInstance().hasThreat(this, packageName))
		{
			ThreatDao.getInstance().removeThreat(context, packageName);
			BDScanResponse.applyScannerState(ThreatDao.getInstance().getThreats(context), context);
		 }
	}
	
	/**
	 * Builds the entry as the audit label, then the category in parentheses (or the all-apps text
	 * when there is none), then the count, the installed-app text, an "s" when the count is above
	 * 1, and the closing text. It records the entry with the current time through ActivityDao.
	 * Example: a size of 0 or 1 gets no "s", while 3 does.
	 */
	private void logAuditSummary(int size)
	{
		String auditSuccessSuffix = String.valueOf(size).concat(" ");
		auditSuccessSuffix = auditSuccessSuffix.concat(this.getString(R.string.installed_app_txt));
		String inspectedStr = "";
		
		if(size > 1)
			inspectedStr = "s";
		
		inspectedStr = inspectedStr.concat(" ").concat(this.getString(R.string.apps_have_been_infected_txt));
		auditSuccessSuffix = auditSuccessSuffix.concat(inspectedStr);
		String auditEntry = this.getString(R.string.app_audit_lbl);
		
		if(TextUtils.isEmpty(this.categoryName))
		{
			auditEntry = auditEntry.concat("(").concat(this.getString(R.string.all_apps_txt)).concat("): ");
		}
		else
		{
			auditEntry = auditEntry.concat("(").concat(this.categoryName).concat("): ");
		}
		
		auditEntry = auditEntry.concat(auditSuccessSuffix);
		long currentTime = new Date().getTime();
		ActivityDao.getInstance().recordActivityIfEnabled(this,auditEntry, currentTime);
		
	}
	
	/**
	 * Compares labels after uppercasing both, so "apple" and "Apple" are equal and "b" sorts after
	 * "A".
	 */
	static class AppLabelComparator implements Comparator<AppInfo>
	{
	    public int compare(AppInfo left, AppInfo right) 
	    {
	        return left.getLabel().toUpperCase().compareTo(right.getLabel().toUpperCase());
	    }
	}
}
