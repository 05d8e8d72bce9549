package com.facebook.model;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the Facebook SDK 3.x GraphObject (an interface there): properties in a map. */
public class GraphObject {

	private final Map<String, Object> properties = new HashMap<String, Object>();

	public Object getProperty(String name) {
		return properties.get(name);
	}

	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + properties;
	}
}
