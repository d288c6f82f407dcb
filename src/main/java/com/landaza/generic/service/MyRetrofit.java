/*
 * Builds a Retrofit client asynchronously and hands it to a callback instead of returning it. A
 * custom Gson is set up first, then a config key is chosen from the login state and resolved to a
 * URL through DnsManager, and the resolved URL becomes the base URL. If resolving the anonymous
 * key fails, the method calls itself once with forceMainUrl true and passes that client through
 * NetworkUtils.getNewBaseUrl. Any other failure goes straight to onFailure.
 */
package com.landaza.generic.service;

import android.content.Context;
import android.net.Uri;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.landaza.generic.interfaces.GetRetrofitCallback;
import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.manager.ConnectionManager;
import com.landaza.generic.manager.DnsManager;
import com.landaza.generic.model.RealmString;
import com.landaza.generic.utils.NetworkUtils;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.io.IOException;
import java.lang.reflect.Type;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MyRetrofit {

	public static void getInstance(final Context context, final GetRetrofitCallback callback) {
		getInstance(context, false, callback);
	}

	public static void getInstance(final Context context, final boolean forceMainUrl, final GetRetrofitCallback callback) {
		// Register a type adapter for the RealmList type.
		final Type t = new TypeToken<RealmList<RealmString>>() {}.getType();

		final Gson gson = new GsonBuilder()
				.setExclusionStrategies(new ExclusionStrategy() {
					@Override
					public boolean shouldSkipField(FieldAttributes f) {
						// Only fields whose declared type is exactly RealmObject are skipped,
						// since equals does not match subclasses.
						return f.getDeclaredClass().equals(RealmObject.class);
					}

					@Override
					public boolean shouldSkipClass(Class<?> clazz) {
						return false;
					}
				})
				.registerTypeAdapter(t,new TypeAdapter<RealmList<RealmString>>() {

					@Override
					public void write(JsonWriter out, RealmList<RealmString> value) {
					}

					@Override
					public RealmList<RealmString> read(JsonReader in) throws IOException {
						RealmList<RealmString> list = new RealmList<>();

						// The JSON value must be an array; each element is read as a string and
						// wrapped in a RealmString, keeping order, so ["a","b"] gives a two-item
						// list.
						in.beginArray();
						while (in.hasNext()) {
							String value = in.nextString();
							RealmString realmString = new RealmString(value);
							list.add(realmString);
						}
						in.endArray();

						return list;
					}
				})
				.create();

		String serverAPIUrl =  "serverAPIUrl";

		// The anonymous key is used only when no user is connected and the caller did not force
		// the main key.
		if (!ConnectionManager.isUserConnected(context) && !forceMainUrl) {
			serverAPIUrl = "serverAPIUrl_anonymous";
		}

		// A final copy is needed so the anonymous callback can check which key failed.
		final String finalServerApiUrl = serverAPIUrl;

		DnsManager.getInstance().findUrlFromDns(context, serverAPIUrl, new GetUrlCallback() {
			@Override
			public void onUrlFound(String dns) {
				Uri uri = Uri.parse(dns);
				// Retrofit requires a base URL ending in a slash so that relative endpoint paths
				// resolve under it.
				String baseUrl = uri.toString() + "/";

				Retrofit retrofit =  new Retrofit.Builder()
						.baseUrl(baseUrl)
						.addConverterFactory(GsonConverterFactory.create(gson))
						.build();

				callback.onSuccess(retrofit);
			}

			@Override
			public void onError(String error) {
				// The retry passes forceMainUrl true, which selects the main key, so a second
				// failure ends in onFailure rather than another retry.
				if (finalServerApiUrl.equals("serverAPIUrl_anonymous")) {
					MyRetrofit.getInstance(context, true, new GetRetrofitCallback() {
						@Override
						public void onSuccess(Retrofit retrofit) {
							callback.onSuccess(NetworkUtils.getNewBaseUrl(retrofit));
						}

						@Override
						public void onFailure(String error) {
							callback.onFailure(error);
						}
					});
				} else {
					callback.onFailure(error);
				}
			}
		});
	}
}
