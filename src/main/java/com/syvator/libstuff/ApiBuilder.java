/*
 * Builds and caches Retrofit REST interface implementations from an annotated interface type.
 * createApi reads the base URL from @Endpoint and registers a Gson deserializer for each type
 * listed in @TypeAdapters. It wires both into a RestAdapter that uses one shared HTTP client. The
 * resulting proxy is stored per class, so later calls for the same class return the same instance.
 */
package com.syvator.libstuff;

import com.google.gson.GsonBuilder;
import com.syvator.libstuff.annotation.Endpoint;
import com.syvator.libstuff.annotation.TypeAdapters;

import java.util.HashMap;

import retrofit.RestAdapter;
import retrofit.android.AndroidApacheClient;
import retrofit.converter.GsonConverter;

public final class ApiBuilder {
	public static <T> T createApi(Class<T> cls) {
		Object api = m_apiCache.get(cls);
		// The isInstance check means a cached value of the wrong type is rebuilt rather than cast.
		if (api == null || !cls.isInstance(api)) {
			if (!cls.isAnnotationPresent(Endpoint.class))
				throw new IllegalArgumentException("Missing @Endpoint in " + cls.getName());

			String endpoint = cls.getAnnotation(Endpoint.class).value();
			GsonBuilder gb = new GsonBuilder();

			if (cls.isAnnotationPresent(TypeAdapters.class)) {
				for (Class<?> typecls : cls.getAnnotation(TypeAdapters.class).value()) {
					// Each listed type must declare a nested class named "TypeAdapter"
					Class<?> adaptercls = null;
					for (Class<?> cl : typecls.getDeclaredClasses())
						if ("TypeAdapter".equals(cl.getSimpleName()))
							adaptercls = cl;

					if (adaptercls == null )
						throw new IllegalArgumentException("No TypeAdapter found in " + typecls.getName());

					// newInstance needs an accessible no-argument constructor, so the nested
					// adapter must be a static class; a non-static inner class has none and fails
					// here as an IllegalArgumentException.
					try {
						gb.registerTypeAdapter(typecls, adaptercls.newInstance());
					} catch (InstantiationException e) {
						throw new IllegalArgumentException("Can't create TypeAdapter", e);
					} catch (IllegalAccessException e) {
						throw new IllegalArgumentException("Can't create TypeAdapter", e);
					}
				}
			}

			api = new RestAdapter.Builder()
				.setEndpoint(endpoint)
				.setConverter(new GsonConverter(gb.create()))
				.setClient(m_client)
				.build()
				.create(cls);

			m_apiCache.put(cls, api);
		}

		// This unchecked cast holds because the value either passed the isInstance test or came
		// from create(cls).
		return (T) api;
	}

	/**
	 * One client is shared by every API built here.
	 */
	private static final AndroidApacheClient m_client = new AndroidApacheClient();
	private static final HashMap<Class<?>, Object> m_apiCache = new HashMap<Class<?>, Object>();
}
