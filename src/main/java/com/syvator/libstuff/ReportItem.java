/*
 * Holds one point of report data, a coordinate and an integer value, which the nested TypeAdapter
 * reads from the server as a JSON array.
 */
package com.syvator.libstuff;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class ReportItem {
	/**
	 * Longitude comes first in the parameter list, matching the JSON order, while the fields store
	 * latitude first.
	 */
	public ReportItem(double lng, double lat, int val) {
		m_lat = lat;
		m_lng = lng;
		m_value = val;
	}

	public double m_lat;
	public double m_lng;
	public int m_value;

	public static class TypeAdapter implements JsonDeserializer<ReportItem> {
		@Override
		public ReportItem deserialize(JsonElement json, Type typeofT, JsonDeserializationContext ctx)
			throws JsonParseException {
			// The expected array is [longitude, latitude, value]; swapping the first two would
			// misplace the points without any error.
			JsonArray data = json.getAsJsonArray();

			return new ReportItem(
				data.get(0).getAsDouble(), data.get(1).getAsDouble(),
				data.get(2).getAsInt()
			);
		}
	}
}
