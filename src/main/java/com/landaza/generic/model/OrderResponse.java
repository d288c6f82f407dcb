package com.landaza.generic.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of the user's orders; page counts from 1 up to pages.
 */
public class OrderResponse {
	@SerializedName("orders")
	private List<Order> orders;
	@SerializedName("page")
	private int page;
	@SerializedName("pages")
	private int pages;

	public List<Order> getOrders() {
		return orders;
	}

	public int getPage() {
		return page;
	}

	public int getPages() {
		return pages;
	}
}
