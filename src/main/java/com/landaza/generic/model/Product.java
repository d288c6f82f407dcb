/*
 * A Realm-stored order product whose ticket URLs are kept as a RealmList of RealmString wrappers.
 * getDownloadEBilletsUrls unwraps them into plain strings.
 */
package com.landaza.generic.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A product of an order, with the URLs of its e-tickets.
 */
public class Product extends RealmObject {
	@SerializedName("id")
	private int id;
	@SerializedName("label")
	private String label;
	@SerializedName("tickets")
	private RealmList<RealmString> tickets;

	public String getLabel() {
		return label;
	}

	/**
	 * Builds a new list on each call, in stored order. It is empty when tickets is null.
	 */
	public List<String> getDownloadEBilletsUrls() {
		List<String> urls = new ArrayList<>();
		if (tickets != null) {
			for (RealmString ticket : tickets) {
				urls.add(ticket.getValue());
			}
		}
		return urls;
	}
}
