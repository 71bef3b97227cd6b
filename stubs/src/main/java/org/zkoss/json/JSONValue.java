/* Stand-in for the host framework's org.zkoss.json.JSONValue: JSON text to JSONObject/JSONArray/String/Number/Boolean
 * (parsing handed on to gson; whole numbers become Integer, or Long when too big) and values to JSON text. */
package org.zkoss.json;

import java.lang.reflect.Array;
import java.math.BigInteger;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

public class JSONValue {
	/** Parses JSON text; null for null or blank text. */
	public static Object parse(String text) {
		if (text == null || text.isBlank())
			return null;
		return convert(JsonParser.parseString(text));
	}

	private static Object convert(JsonElement e) {
		if (e == null || e.isJsonNull())
			return null;
		if (e.isJsonObject()) {
			final JSONObject o = new JSONObject();
			for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet())
				o.put(en.getKey(), convert(en.getValue()));
			return o;
		}
		if (e.isJsonArray()) {
			final JSONArray a = new JSONArray();
			for (JsonElement x : (JsonArray) e)
				a.add(convert(x));
			return a;
		}
		final JsonPrimitive p = e.getAsJsonPrimitive();
		if (p.isBoolean())
			return p.getAsBoolean();
		if (p.isString())
			return p.getAsString();
		final String s = p.getAsString();
		if (s.indexOf('.') >= 0 || s.indexOf('e') >= 0 || s.indexOf('E') >= 0)
			return Double.valueOf(s);
		final BigInteger bi = new BigInteger(s);
		if (bi.bitLength() < 32)
			return bi.intValue();
		return bi.bitLength() < 64 ? (Object) bi.longValue() : bi;
	}

	public static String toJSONString(Object value) {
		final StringBuilder sb = new StringBuilder();
		write(sb, value);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object v) {
		if (v == null) {
			sb.append("null");
		} else if (v instanceof Number) {
			final double d = ((Number) v).doubleValue();
			sb.append(Double.isNaN(d) || Double.isInfinite(d) ? "null" : v.toString());
		} else if (v instanceof Boolean) {
			sb.append(v);
		} else if (v instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> en : ((Map<?, ?>) v).entrySet()) {
				if (!first)
					sb.append(',');
				first = false;
				quote(sb, String.valueOf(en.getKey()));
				sb.append(':');
				write(sb, en.getValue());
			}
			sb.append('}');
		} else if (v instanceof Iterable) {
			sb.append('[');
			boolean first = true;
			for (Object o : (Iterable<?>) v) {
				if (!first)
					sb.append(',');
				first = false;
				write(sb, o);
			}
			sb.append(']');
		} else if (v.getClass().isArray()) {
			sb.append('[');
			for (int i = 0, n = Array.getLength(v); i < n; i++) {
				if (i > 0)
					sb.append(',');
				write(sb, Array.get(v, i));
			}
			sb.append(']');
		} else {
			quote(sb, v.toString());
		}
	}

	private static void quote(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			case '\b': sb.append("\\b"); break;
			case '\f': sb.append("\\f"); break;
			default:
				if (c < 0x20)
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			}
		}
		sb.append('"');
	}
}
