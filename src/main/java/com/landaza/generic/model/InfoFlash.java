package com.landaza.generic.model;

import com.google.gson.annotations.SerializedName;

/**
 * A short news item shown under the home page header.
 */
public class InfoFlash {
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
