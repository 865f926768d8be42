/*
 * Mutable holder for one stored threat: row id, package name and path, malware name and threat
 * level, each set through setters with no checks.
 */
package com.ralvotec.security.model;

import com.ralvotec.security.malware.ThreatLevel;

/**
 * A threat kept in the malware repository.
 */
public class ScanResult {

	/**
	 * Zero until a setter gives it the stored row's id.
	 */
	private long id;
	private String packageName;
	private String packagePath;
	private String malwareName;
	/**
	 * Stays null until set, because the class gives it no default level.
	 */
	private ThreatLevel threatLevel;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getPackagePath() {
		return packagePath;
	}

	public void setPackagePath(String packagePath) {
		this.packagePath = packagePath;
	}

	public String getMalwareName() {
		return malwareName;
	}

	public void setMalwareName(String malwareName) {
		this.malwareName = malwareName;
	}

	public ThreatLevel getThreatLevel() {
		return threatLevel;
	}

	public void setThreatLevel(ThreatLevel threatLevel) {
		this.threatLevel = threatLevel;
	}
}
