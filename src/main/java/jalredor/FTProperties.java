/*
 * String-keyed property bag that fires a change event each time a value actually changes. The
 * typed getters and setters sit on getProperty and setProperty. Integral numbers are stored as
 * Double, so values set in code and values parsed from JSON read alike. Setting null removes the
 * key.
 */
package jalredor;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class FTProperties extends FTObservable {
	private HashMap<String, Object> _properties;

	public FTProperties() {
		_properties = new HashMap<String, Object>();
	}

	public Map<String, Object> getProperties() {
		// Returns the live map, so writes through it skip the Double conversion and the
		// notifications.
		return _properties;
	}

	public Object getProperty(String key) {
		if (_properties.containsKey(key))
			return _properties.get(key);
		else
			return null;
	}

	public void setProperty(String key, Object value) {
		Object oldValue = getProperty(key);

		if (oldValue == null && value == null)
			return;

		// Equality is tested before conversion, so setting Integer 5 over a stored Double 5.0
		// still stores it again and notifies.
		if (value != null && oldValue != null && value.equals(oldValue))
			return;

		if (value == null) {
			_properties.remove(key);
		} else {
			// Integral numbers are stored as Double.
			if (value instanceof Integer) {
				value = new Double((Integer) value);
			} else if (value instanceof Long) {
				value = new Double((Long) value);
			} else if (value instanceof Short) {
				value = new Double((Short) value);
			}

			_properties.put(key, value);
		}

		// oldValue is null for a new key, and value is null on removal.
		notify(key, oldValue, value);
	}

	public String getPropertyString(String key) {
		return (String) getProperty(key);
	}

	public void setPropertyString(String key, String value) {
		setProperty(key, value);
	}

	public Date getPropertyDate(String key) {
		return (Date) getProperty(key);
	}

	public void setPropertyDate(String key, Date value) {
		setProperty(key, value);
	}

	public Integer getPropertyInteger(String key) {
		// Getters cast directly, so a value of another type, such as a String read through
		// getPropertyInt, throws ClassCastException.
		Double value = (Double) getProperty(key);
		// intValue truncates toward zero, for example 2.9 gives 2.
		return (value == null ? null : value.intValue());
	}

	public int getPropertyInt(String key) {
		Double value = (Double) getProperty(key);
		// An absent key reads as 0 here, while getPropertyInteger returns null.
		return (value == null ? 0 : value.intValue());
	}

	public void setPropertyInt(String key, int value) {
		setProperty(key, (double) value);
	}

	public long getPropertyLong(String key) {
		Double value = (Double) getProperty(key);
		return (value == null ? 0l : value.longValue());
	}

	public void setPropertyLong(String key, long value) {
		setProperty(key, (double) value);
	}

	public double getPropertyDouble(String key) {
		Double value = (Double) getProperty(key);
		return (value == null ? 0.0d : value.doubleValue());
	}

	public void setPropertyDouble(String key, double value) {
		setProperty(key, value);
	}

	public boolean getPropertyBoolean(String key) {
		Boolean value = (Boolean) getProperty(key);
		return (value == null ? false : value.booleanValue());
	}

	public void setPropertyBoolean(String key, boolean value) {
		setProperty(key, value);
	}
}
