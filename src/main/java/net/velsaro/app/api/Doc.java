package net.velsaro.app.api;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * One row of data: named values in insertion order. Rows parsed from JSON hold strings; the typed
 * getters read numbers from either numbers or their text. A missing value reads as "" or 0.
 */
public class Doc implements Serializable {

	private static final long serialVersionUID = 1L;

	private LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();

	public String get(String key) {
		Object value = values.get(key);
		return value == null ? "" : value.toString();
	}

	public Integer getI(String key) {
		return Integer.valueOf(getIn(key));
	}

	public int getIn(String key) {
		Object value = values.get(key);
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		try {
			return Integer.parseInt(get(key).trim());
		} catch (NumberFormatException e) {
			try {
				return (int) Double.parseDouble(get(key).trim());
			} catch (NumberFormatException e2) {
				return 0;
			}
		}
	}

	public long getL(String key) {
		Object value = values.get(key);
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		try {
			return Long.parseLong(get(key).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** true for Boolean.TRUE, "true" or a non-zero number */
	public boolean getB(String key) {
		Object value = values.get(key);
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		}
		String text = get(key).trim();
		return text.equalsIgnoreCase("true") || getIn(key) != 0;
	}

	/** the stored object itself (a View, a list ...), or null */
	public Object getO(String key) {
		return values.get(key);
	}

	public void put(String key, Object value) {
		values.put(key, value);
	}

	public void putI(String key, int value) {
		values.put(key, Integer.valueOf(value));
	}

	public void putIn(String key, int value) {
		values.put(key, Integer.valueOf(value));
	}

	public void putO(String key, Object value) {
		values.put(key, value);
	}

	public boolean containsKey(String key) {
		return values.containsKey(key);
	}

	public boolean isEmpty() {
		return values.isEmpty();
	}

	public Set<Map.Entry<String, Object>> entrySet() {
		return values.entrySet();
	}
}
