package com.ralvotec.security.model;

/**
 * A stored hash with its row id.
 */
public class TimestampRecord {

	private long id;
	private long hash;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getHash() {
		return hash;
	}

	public void setHash(long hash) {
		this.hash = hash;
	}
}
