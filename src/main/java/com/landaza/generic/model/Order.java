/*
 * A Realm-stored shop order that Gson fills from the JSON keys id, status, date, type, url and
 * products, with id as the Realm primary key. It builds display text from the id and from the
 * date, which is stored in seconds, and compares orders by value over type, id, timestamp, url and
 * products. The status field takes no part in equality.
 */
package com.landaza.generic.model;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class Order extends RealmObject {
	@SerializedName("id")
	@PrimaryKey
	private int id;
	@SerializedName("status")
	private String status;
	@SerializedName("date")
	private long timestamp;
	@SerializedName("type")
	private String type;
	@SerializedName("url")
	private String url;
	@SerializedName("products")
	private RealmList<Product> products;


	/**
	 * Realm needs a public no-argument constructor; the id starts at 0 until Gson or a setter
	 * fills it.
	 */
	public Order() {
		this.id = 0;
	}

	public Order(String type, int id, long timestamp, String url, RealmList<Product> products) {
		this.type = type;
		this.id = id;
		this.timestamp = timestamp;
		this.url = url;
		this.products = products;
	}

	public String getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

	public List<Product> getProducts() {
		return products;
	}

	public String getOrderName(Context context) {
		return "Commande boutique n." + id;
	}

	public int getOrderNumber() {
		return id;
	}

	public String getDate() {
		SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
		// The timestamp is in seconds, so it is multiplied by 1000 for Date's milliseconds, e.g.
		// 1500 becomes 1500000; being a long, the product does not overflow int.
		return "le " + formatter.format(new Date(timestamp*1000));
	}

	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof Order))
			return false;

		if( !TextUtils.equals(type, ((Order) obj).type) )
			return false;

		if( id != ((Order) obj).id )
			return false;

		if( timestamp != ((Order) obj).timestamp )
			return false;

		if( !TextUtils.equals(url, ((Order) obj).url) )
			return false;

		// These checks mean a null list equals only another null list; when both lists are
		// present, the last line compares them element by element.
		if(products == null && ((Order) obj).products != null)
			return false;

		if(products != null && ((Order) obj).products == null)
			return false;

		return !(products != null && ((Order) obj).products != null)
				|| products.equals(((Order) obj).products);

	}

}
