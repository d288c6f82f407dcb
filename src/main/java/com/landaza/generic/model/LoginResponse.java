package com.landaza.generic.model;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of login_check: the token that the user-data calls send as "Bearer token".
 */
public class LoginResponse {
	@SerializedName("token")
	private String token;

	public String getToken() {
		return token;
	}
}
