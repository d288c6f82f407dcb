/*
 * Stores the signed-in user's profile in Realm, with each field mapped to its JSON key for Gson.
 * The display getters reshape the raw fields. join merges the name parts and the zip and city,
 * dropping empty parts. The birth date, rights holders and children count become localized
 * strings, or an empty string when the value is 0. The other getters return fields exactly as they
 * were stored.
 */
package com.landaza.generic.model;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.landaza.generic.R;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Realm-stored profile of the signed-in user, filled by Gson. Empty values give empty strings, so
 * the account tab can leave out a section that has no text.
 */
public class User extends RealmObject {
	/**
	 * Primary key, so RealmManager.saveUser's copyToRealmOrUpdate replaces a stored profile with
	 * the same id instead of adding a second one.
	 */
	@SerializedName("id")
	@PrimaryKey
	private int id;
	@SerializedName("civility")
	private String civility;
	@SerializedName("firstname")
	private String firstName;
	@SerializedName("lastname")
	private String lastName;
	@SerializedName("birthdate")
	private long birthdate;
	@SerializedName("address")
	private String address;
	@SerializedName("zip")
	private String zip;
	@SerializedName("city")
	private String city;
	@SerializedName("statut")
	private String statut;
	@SerializedName("site")
	private String site;
	@SerializedName("service")
	private String service;
	@SerializedName("situation")
	private String situation;
	@SerializedName("rights_holders")
	private int rightsHolders;
	@SerializedName("children")
	private int children;
	@SerializedName("work_phone")
	private String workPhone;
	@SerializedName("personal_phone")
	private String personalPhone;
	@SerializedName("mobile_phone")
	private String mobilePhone;
	@SerializedName("work_email")
	private String workEmail;
	@SerializedName("personal_email")
	private String personalEmail;

	/**
	 * Empty parts drop out. For example, a null civility with first name "A" and last name "B"
	 * gives "A B".
	 */
	public String getCivilityFirstNameAndLastName() {
		return join(civility, firstName, lastName);
	}

	/** The birth date is in seconds; 0 means unknown. */
	public String getBirthdateString(Context context) {
		// 0 is the unknown value. It gives an empty string, so the account tab can leave the row
		// out.
		if (birthdate == 0) {
			return "";
		}
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
		// birthdate is in seconds and Date takes milliseconds, hence the factor 1000. It is a long
		// product, so it cannot overflow: 86400 becomes 86400000 ms, one day after the epoch. The
		// formatted date fills the user_birthdate placeholder.
		return context.getString(R.string.user_birthdate, formatter.format(new Date(birthdate * 1000)));
	}

	public String getAddresses() {
		return address;
	}

	/**
	 * Zip comes before city, so "75001" and "Paris" give "75001 Paris". If either part is empty,
	 * only the other remains.
	 */
	public String getCityAndZip() {
		return join(zip, city);
	}

	public String getStatut() {
		return statut;
	}

	public String getSite() {
		return site;
	}

	public String getService() {
		return service;
	}

	public String getSituation() {
		return situation;
	}

	public String getRighString(Context context) {
		// 0 gives an empty string so the section can be skipped. Otherwise the count is passed
		// twice: once to pick the plural form and once to fill its placeholder.
		return rightsHolders == 0 ? "" : context.getResources().getQuantityString(R.plurals.user_rights_holders, rightsHolders, rightsHolders);
	}

	public String getChildString(Context context) {
		// Same rule as getRighString: 0 gives an empty string, and any other count picks the
		// user_children plural form and fills it in.
		return children == 0 ? "" : context.getResources().getQuantityString(R.plurals.user_children, children, children);
	}

	public String getWorkPhone() {
		return workPhone;
	}

	public String getPersonalPhone() {
		return personalPhone;
	}

	public String getMobilePhone() {
		return mobilePhone;
	}

	public String getWorkEmail() {
		return workEmail;
	}

	public String getPersonalEmail() {
		return personalEmail;
	}

	/**
	 * Keeps the parts that are neither null nor of length 0 and joins them with single spaces.
	 * Whitespace-only parts are kept, because TextUtils.isEmpty checks only the length. With no
	 * parts left, the result is an empty string.
	 */
	private static String join(String... parts) {
		List<String> present = new ArrayList<>();
		for (String part : parts) {
			if (!TextUtils.isEmpty(part)) {
				present.add(part);
			}
		}
		return TextUtils.join(" ", present);
	}
}
