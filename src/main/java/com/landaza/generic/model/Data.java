package com.landaza.generic.model;

/**
 * One row of a section: an optional title and its text.
 */
public class Data {
	private String title;
	private String text;

	public Data(String text) {
		this.text = text;
	}

	public Data(String title, String text) {
		this.title = title;
		this.text = text;
	}

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}
}
