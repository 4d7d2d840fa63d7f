package com.cylara.mobiaudit.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates that a plain Gson writes (US medium date and time), also in the device's locale, as
 * server text or as epoch milliseconds; writes them the plain Gson way.
 */
public class DateTypeAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

	@Override
	public JsonElement serialize(Date date, Type type, JsonSerializationContext context) {
		return new JsonPrimitive(DateFormat.getDateTimeInstance(DateFormat.DEFAULT, DateFormat.DEFAULT, Locale.US).format(date));
	}

	@Override
	public Date deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
		String text = json.getAsString().replace('\u202f', ' ');
		if (text.matches("-?\\d+")) {
			return new Date(Long.parseLong(text));
		}
		for (DateFormat format : new DateFormat[]{
				DateFormat.getDateTimeInstance(DateFormat.DEFAULT, DateFormat.DEFAULT, Locale.US),
				DateFormat.getDateTimeInstance(DateFormat.DEFAULT, DateFormat.DEFAULT)}) {
			try {
				return format.parse(text);
			} catch (ParseException e) {
				// next format
			}
		}
		Date date = DateFormatter.parseUtc(text);
		if (date == null) {
			throw new JsonParseException("Unreadable date: " + text);
		}
		return date;
	}
}
