/*
 * Plain mutable holder for a row id, description text and a date kept as a long, filled through
 * its setters.
 */
package com.ralvotec.security.model;

/**
 * One event-log entry.
 */
public class ActivityRecord {

	private long id;
	private String description;
	private long date;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}
}
