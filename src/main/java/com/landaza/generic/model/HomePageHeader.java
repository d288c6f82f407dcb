/*
 * Carries the title and text of the news tab header, which Gson reads from the "title" and "text"
 * JSON keys.
 */
package com.landaza.generic.model;

import com.google.gson.annotations.SerializedName;

/**
 * Header of the news tab.
 */
public class HomePageHeader {
	@SerializedName("title")
	private String title;
	@SerializedName("text")
	private String text;

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}
}
