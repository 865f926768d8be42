/*
 * Shows how many installed apps hold permissions in each of five categories, and opens
 * SITAppAuditInstalledAppsActivity for a tapped category, or for all apps (with an empty category
 * name) from the view-installed button. Each onStart wires the buttons, resets the five buckets
 * and starts a worker thread. That thread scans packages, builds one category row per bucket with
 * its count, logs how many distinct apps fell into any bucket, and then posts the rows to the UI
 * thread. Apps that hold none of the watched permissions land in no bucket here, so they are
 * neither counted nor logged.
 */
package com.ralvotec.security.appaudit;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.ralvotec.security.R;
import com.ralvotec.security.activities.SITBaseActivity;
import com.ralvotec.security.adapter.CategoryAdapter;
import com.ralvotec.security.dao.ActivityDao;
import com.ralvotec.security.model.AppInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SITApplicationAuditActivity extends SITBaseActivity
{
	private CategoryAdapter categoryAdapter = null;
	/**
	 * Rows for the list, one per category, holding name, count text and description; set to null
	 * if the scan thread fails, which skips showing them.
	 */
	private ArrayList<AppInfo> categories = null;
	/**
	 * Five buckets keyed by category name and reset in onStart before each scan;
	 * addAppToCategories and updateCategoryCounts call get() on exactly these keys.
	 */
	private HashMap<String,ArrayList<AppInfo>> appsByCategory = new HashMap<String,ArrayList<AppInfo>>();

	/**
	 * Merges all buckets into a label-sorted list with one entry per package name, keeping the
	 * first AppInfo met. One scan files the same object in each of an app's buckets, so an app
	 * with both messages and location permissions counts once in the logged total.
	 */
	private ArrayList<AppInfo> collectInstalledApps()
	{
		ArrayList<AppInfo> result = new ArrayList<AppInfo>();
		HashMap<String,AppInfo> uniqueApps = new HashMap<String,AppInfo>();
	
		for(Map.Entry<String, ArrayList<AppInfo>> entry : this.appsByCategory.entrySet()) 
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
		
		for(Map.Entry<String, AppInfo> entry : uniqueApps.entrySet()) 
		{
			result.add(entry.getValue());
		}

		if(result.size() > 0)
			Collections.sort(result,new AppLabelComparator());
		
		this.logAuditSummary(result.size());

		return result;
	}
	
	/**
	 * Rebuilds the rows in a fixed order: Contacts, Messages, Call History, Location, Billing. An
	 * empty map keeps the current rows. Counts are per bucket, so one app with contacts and
	 * location permissions adds 1 to both rows.
	 */
	private void updateCategoryCounts()
	{
		if(this.categories  == null)
			this.categories = new ArrayList<AppInfo>();
		
		if(this.appsByCategory.isEmpty()) 
			return;
		
		// A new list: the one shown stays with its adapter until showCategories replaces both.
		this.categories = new ArrayList<AppInfo>();

		this.addCategory("Contacts", R.string.appaudit_installed_contacts_apps,  this.appsByCategory.get("Contacts").size());
		this.addCategory("Messages", R.string.appaudit_installed_messages_apps, this.appsByCategory.get("Messages").size());
		this.addCategory("Call History", R.string.appaudit_installed_call_apps, this.appsByCategory.get("Call History").size());
		this.addCategory("Location",R.string.appaudit_installed_location_apps, this.appsByCategory.get("Location").size());
		this.addCategory("Billing",R.string.appaudit_installed_billing_apps, this.appsByCategory.get("Billing").size());
	}
	
	/**
	 * The worker's order matters: the scan fills the buckets, updateCategoryCounts reads them, and
	 * collectInstalledApps logs the merged count. The dialog is dismissed on that thread, and the
	 * rows go to the UI thread only when they are non-null.
	 */
	private void loadAppsAsync()
	{
		 final ProgressDialog dialog = new ProgressDialog(this);
		 dialog.setTitle(R.string.please_wait);
		 dialog.setMessage(this.getString(R.string.loading_app_list_msg));
		 dialog.setCancelable(false);

		 Thread dataThread = new Thread()
		 {
			 @Override
			 public void run()
			 {
				 try
				 {
					 scanInstalledApps(SITApplicationAuditActivity.this);
					 updateCategoryCounts();
					 collectInstalledApps();
					 Thread.sleep(100);	
				 }
				 catch(Exception ex)
				 {
					 // Any failure, including an interrupt during the 100 ms pause, drops the rows
					 // so showCategories is not called.
					 categories = null;
					 ex.printStackTrace();
				 }
				 
				 if(dialog != null)
				 {
					 try
					 {
						 dialog.dismiss();
					 }
					 catch(Exception e)
					 {
						 e.printStackTrace();
					 }
				 }
				 
				 //Update UI.
				 if(categories != null)
				 {
					 runOnUiThread(new Runnable() 
					 {
		                  public void run() 
		                  {
		                	  showCategories(categories);
	                      }
		             });
				 }
			 }
		 };
		 
		 dataThread.start();
		 dialog.show();
	}
	
	private void initCategoryMap()
	{
		// Replaced rather than cleared, so each scan started from onStart begins with empty
		// buckets instead of adding to the last ones.
		this.appsByCategory = new HashMap<String,ArrayList<AppInfo>>();
		this.appsByCategory.put("Contacts", new ArrayList<AppInfo>());
		this.appsByCategory.put("Messages", new ArrayList<AppInfo>());
		this.appsByCategory.put("Call History", new ArrayList<AppInfo>());
		this.appsByCategory.put("Location", new ArrayList<AppInfo>());
		this.appsByCategory.put("Billing", new ArrayList<AppInfo>());
	}
	
	private void setupClickListeners()
	{
		Button backButton = (Button) this.findViewById(R.id.myAppManagerHeaderBackButton);
		
		if(backButton != null)
		{
			
			backButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					finish();
					overridePendingTransition(0, 0);
				}
			});
		}
		
		Button btnViewInstalled = (Button) this.findViewById(R.id.btn_view_installed_apps);
		
		if(btnViewInstalled != null)
		{
			btnViewInstalled.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					String categDescription = getResources().getString(R.string.appaudit_installed_all_apps);

					Intent intent = new Intent(SITApplicationAuditActivity.this,SITAppAuditInstalledAppsActivity.class);
	            	// An empty category name makes the list screen merge every bucket.
	            	intent.putExtra("installedAppCategName","");
	            	intent.putExtra("installedAppCategDescription", categDescription);
	            	SITApplicationAuditActivity.this.startActivity(intent);
				}
			});
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.app_audit_activity);
		super.setupTabs();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		this.setupClickListeners();
        // Must come before loadAppsAsync, because the scan adds through get() on these keys.
        this.initCategoryMap();
        this.loadAppsAsync();
	}
	
	/**
	 * Runs on the worker thread: for each package that is not a system app or is an updated system
	 * app, it computes five flags with hasAnyPermission and files the app through
	 * addAppToCategories, reassigning every flag per package.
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
				
				// Flags go in this order: messages, location, billing, call history, contacts; the
				// receiving method names the billing flag callPermission.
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
	 * Appends a row to categories, which must already be non-null; the count is stored as text (7
	 * becomes "7") and the description comes from the string resource rId.
	 */
	private void addCategory(String category, int rId, int count)
	{
		String categDescription = getResources().getString(rId);
		AppInfo categ = new AppInfo();
		categ.setCategoryName(category);
		categ.setCategoryCount(String.valueOf(count));
		categ.setCategoryDescription(categDescription);
		this.categories.add(categ);
		
	}
	
	/**
	 * Returns early for a null or empty list, then builds a new adapter from the categories field,
	 * which is the same list loadAppsAsync passes in.
	 */
	public void showCategories(ArrayList<AppInfo> categories)
	{
		if(categories  == null) return;

		if(categories.size() <= 0) return;
		
		this.categoryAdapter = new CategoryAdapter(this, R.layout.appaudit_categ_item_list, this.categories);
		ListView lv = (ListView)findViewById(R.id.app_audit_listview_categories);
		
		if(lv != null)
		{
			lv.setAdapter(this.categoryAdapter);
			
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent, final View view,int position, long id) 
				{
	                Object nextCategory = parent.getItemAtPosition(position);
	                
	                if(nextCategory != null && nextCategory instanceof AppInfo)
	                {
	                	AppInfo appInfo = (AppInfo)nextCategory;
	                	String categoryName = appInfo.getCategoryName();
	                	String categDescription = appInfo.getCategoryDescription();
	                	// Passes the row's name and description to the list screen, which matches
	                	// its buckets against that name ignoring case.
	                	Intent intent = new Intent(SITApplicationAuditActivity.this,SITAppAuditInstalledAppsActivity.class);
	                	intent.putExtra("installedAppCategName",categoryName);
	                	intent.putExtra("installedAppCategDescription", categDescription);
	                	SITApplicationAuditActivity.this.startActivity(intent);
	                }
	            }
			});
		}
	}
	
	/**
	 * Builds one AppInfo per package, without a permission count, and adds that same object to
	 * each bucket whose flag is true; an app with no true flag is stored nowhere.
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
		AppInfo appInfo = new AppInfo();
		
		appInfo.setUid(localListpackageInfo.get(index).applicationInfo.uid);
		appInfo.setIcon(drawable);
		appInfo.setLabel(appTitle);
		appInfo.setPackageName(localListpackageInfo.get(index).packageName);
		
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

	}

	/**
	 * Returns true at the first permission reported as granted to pkg, checking in the order
	 * given; an empty list gives false.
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
	 * Records the inspected count with the current time. For example, size 3 gives "Application
	 * Audit: 3 installed applications have been inspected.", while size 1 or 0 gives the wording
	 * without the "s".
	 */
	private void logAuditSummary(int size)
	{
		String auditSuccessSuffix = String.valueOf(size).concat(" ");
		auditSuccessSuffix = auditSuccessSuffix.concat("installed application");
		String inspectedStr = "";
		
		if(size > 1)
			inspectedStr = "s";
		
		inspectedStr = inspectedStr.concat(" ").concat("have been inspected.");
		auditSuccessSuffix = auditSuccessSuffix.concat(inspectedStr);
		String auditEntry = "Application Audit: ".concat(auditSuccessSuffix);
		long currentTime = new Date().getTime();
		ActivityDao.getInstance().recordActivityIfEnabled(this, auditEntry, currentTime);
		
	}
	
	/**
	 * Compares labels after uppercasing both, so labels that differ only in case compare equal.
	 */
	static class AppLabelComparator implements Comparator<AppInfo>
	{
	    public int compare(AppInfo left, AppInfo right) 
	    {
	        return left.getLabel().toUpperCase().compareTo(right.getLabel().toUpperCase());
	    }
	}
}
