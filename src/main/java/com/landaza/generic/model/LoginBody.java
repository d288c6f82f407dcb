/*
 * Holds the username and password that Gson writes under the "username" and "password" keys of the
 * login request body.
 */
package com.landaza.generic.model;

import com.google.gson.annotations.SerializedName;

/**
 * Credentials sent to login_check.
 */
public class LoginBody {
	@SerializedName("username")
	private String username;
	@SerializedName("password")
	private String password;

	public LoginBody(String username, String password) {
		this.username = username;
		this.password = password;
	}
}
