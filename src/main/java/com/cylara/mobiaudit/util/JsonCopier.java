/*
 * Deep-copies an object by writing it to JSON with Gson, using DateTypeAdapter for Date fields,
 * and parsing it back as the object's runtime class.
 */
package com.cylara.mobiaudit.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cylara.mobiaudit.util.DateTypeAdapter;

import java.lang.reflect.Type;
import java.util.Date;

public class JsonCopier {
	public static <T> T copy(T root) {
		GsonBuilder gb = new GsonBuilder();
		gb.registerTypeAdapter(Date.class, new DateTypeAdapter());
		Gson gson = gb.create();
		String toSend = gson.toJson(root);

		return gson.fromJson(toSend, (Type) root.getClass());

	}
}
