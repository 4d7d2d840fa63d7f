/*
 * Turns a JSON string into a Date by parsing it with the US default date and time format, the one
 * Gson uses by default when it writes dates.
 */
package com.cylara.mobiaudit.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates that a plain Gson writes (US medium date and time).
 */
public class DateTypeAdapter implements JsonDeserializer<Date> {

	@Override
	public Date deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
		try {
			return DateFormat.getDateTimeInstance(DateFormat.DEFAULT, DateFormat.DEFAULT, Locale.US).parse(json.getAsString());
		} catch (ParseException e) {
			// Wrapping keeps the failure a Gson exception for the caller of fromJson.
			throw new JsonParseException(e);
		}
	}
}
