/*
 * Parses a value's string form as JSON into the requested class, using a Gson instance that also
 * knows the java.time and TimeZone adapters.
 */
package org.zkoss.zkmax.ui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import org.zkoss.util.Converter;
import org.zkoss.util.Pair;

public class GsonConverter implements Converter<Pair<Class<?>, Object>, Object>{

	private Gson gson;
	public GsonConverter() {
		GsonBuilder builder = new GsonBuilder();
		builder.registerTypeAdapterFactory(new JdkTypeAdapterFactory());
		gson = builder.create();
	}
	private TypeToken<?> getTypeToken(Type type) {
		return TypeToken.get(type);
	}

	@Override
	public Object convert(Pair<Class<?>, Object> pair) {
		TypeToken<?> typeToken = getTypeToken(pair.getX());
		Object attr = pair.getY();
		if (attr != null) {
			// Any attribute type is accepted because its toString() is parsed; a null attribute
			// yields null without calling Gson.
			return gson.fromJson(attr.toString(), typeToken.getType());
		} else {
			return null;
		}
	}
}
