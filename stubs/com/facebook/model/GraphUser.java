package com.facebook.model;

/** Stand-in for the Facebook SDK 3.x GraphUser (an interface there): a user's id and name. */
public class GraphUser extends GraphObject {

	public GraphUser(String id, String name) {
		setProperty("id", id);
		setProperty("name", name);
	}

	public String getId() {
		return (String) getProperty("id");
	}

	public String getName() {
		return (String) getProperty("name");
	}
}
