package com.landaza.generic.model;

import com.google.gson.annotations.SerializedName;

/**
 * Server answer telling whether an account is required to use the app.
 */
public class NeedConnectionResponse {
	@SerializedName("connexion_obligatoire")
	private boolean connectionMandatory;

	public boolean isConnectionMandatory() {
		return connectionMandatory;
	}
}
