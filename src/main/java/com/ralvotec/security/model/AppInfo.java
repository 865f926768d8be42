/*
 * Mutable bean with two field groups, one for an installed app and one for an audit category.
 * Nothing in the class ties the groups together or checks that only one is filled, and unset
 * fields stay null or zero.
 */
package com.ralvotec.security.model;

import android.graphics.drawable.Drawable;

/**
 * An installed application in the app audit, or one audit category (name, count, description).
 */
public class AppInfo {

	private String label;
	private String packageName;
	private int uid;
	private Drawable icon;
	/**
	 * Held as a number, unlike the category count below, which is text.
	 */
	private int permissionCount;
	private String categoryName;
	/**
	 * Kept as a String, so it is shown as given rather than computed or counted here.
	 */
	private String categoryCount;
	private String categoryDescription;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public int getPermissionCount() {
		return permissionCount;
	}

	public void setPermissionCount(int permissionCount) {
		this.permissionCount = permissionCount;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public String getCategoryCount() {
		return categoryCount;
	}

	public void setCategoryCount(String categoryCount) {
		this.categoryCount = categoryCount;
	}

	public String getCategoryDescription() {
		return categoryDescription;
	}

	public void setCategoryDescription(String categoryDescription) {
		this.categoryDescription = categoryDescription;
	}
}
