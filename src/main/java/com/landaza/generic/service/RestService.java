/*
 * Declares the REST endpoints as Retrofit calls relative to the base URL that MyRetrofit resolves.
 * Most calls carry the user's token in the Authorization header. The login call and the
 * connection-requirement check send none.
 */
package com.landaza.generic.service;

import com.landaza.generic.model.CeMenuPage;
import com.landaza.generic.model.HomePageHeader;
import com.landaza.generic.model.InfoFlash;
import com.landaza.generic.model.LoginBody;
import com.landaza.generic.model.LoginResponse;
import com.landaza.generic.model.NeedConnectionResponse;
import com.landaza.generic.model.OrderResponse;
import com.landaza.generic.model.User;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface RestService {

	/**
	 * Posts the credentials as a JSON body, encoded by the converter set on the Retrofit instance.
	 */
	@POST("login_check")
	Call<LoginResponse> signIn(@Body LoginBody credentials);

	@GET("accueil.json")
	Call<HomePageHeader> getHomePage(@Header("Authorization") String token);

	@GET("menu.json")
	Call<List<CeMenuPage>> getCeMenuPages(@Header("Authorization") String token);

	@GET("connexion-obligatoire.json")
	Call<NeedConnectionResponse> needAccountConnection();

	@GET("infoflash.json")
	Call<List<InfoFlash>> getInfoFlashes(@Header("Authorization") String token);


	/**
	 * The timestamp is put directly into the path, e.g. 42 requests infopersonnelles/42.json.
	 */
	@GET("infopersonnelles/{timestamp}.json")
	Call<List<User>> getUser(@Header("Authorization") String token, @Path("timestamp") long timestamp);

	/**
	 * Requests one page of orders, with page size, page number and timestamp each in its own path
	 * segment, e.g. 10, 2, 0 gives commandes/elements/10/page/2/timestamp/0.json.
	 */
	@GET("commandes/elements/{elements}/page/{page}/timestamp/{timestamp}.json")
	Call<OrderResponse> getOrder(@Header("Authorization") String token, @Path("elements") int elements, @Path("page") int page, @Path ("timestamp") long timestamp);
}
