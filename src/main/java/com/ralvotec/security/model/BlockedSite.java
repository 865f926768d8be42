package com.ralvotec.security.model;

/**
 * A blocked site with its row id.
 */
public class BlockedSite {

	private int id;
	private String url;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
