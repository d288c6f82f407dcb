package com.landaza.generic.model;

import io.realm.RealmObject;

/**
 * A string that Realm can store in a RealmList.
 */
public class RealmString extends RealmObject {
	private String value;

	public RealmString(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
