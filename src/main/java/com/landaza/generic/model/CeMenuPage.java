/*
 * Holds one menu page's title and URL, read from JSON by Gson through the "title" and "url" keys.
 * The page can be passed between Android components as a Parcelable: writeToParcel writes both
 * strings, and CREATOR rebuilds the page through the parcel constructor.
 */
package com.landaza.generic.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/**
 * A page of the works council's menu ("Vos infos" tab).
 */
public class CeMenuPage implements Parcelable {
	@SerializedName("title")
	private String title;
	@SerializedName("url")
	private String url;

	/**
	 * Reads in the same order that writeToParcel writes: title first, then URL. Any other order
	 * would swap the two fields.
	 */
	protected CeMenuPage(Parcel in) {
		title = in.readString();
		url = in.readString();
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	@Override
	public boolean equals(Object obj) {
		// Two pages are equal when both title and URL match. TextUtils.equals counts two nulls as
		// equal.
		return obj instanceof CeMenuPage && TextUtils.equals(title, ((CeMenuPage) obj).title)
				&& TextUtils.equals(url, ((CeMenuPage) obj).url);
	}

	@Override
	public int hashCode() {
		// Built from both fields, so pages that are equal under equals get the same hash. A null
		// field is concatenated as the text "null".
		return (title + url).hashCode();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(url);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<CeMenuPage> CREATOR = new Creator<CeMenuPage>() {
		@Override
		public CeMenuPage createFromParcel(Parcel in) {
			return new CeMenuPage(in);
		}

		@Override
		public CeMenuPage[] newArray(int size) {
			return new CeMenuPage[size];
		}
	};
}
