/*
 * Turns one object into JSON text through one shared Gson instance whenever it is printed as a
 * string.
 */
package main.java.encephalon.writers;

import com.google.gson.Gson;

/**
 * Writes one object as JSON.
 */
public class JsonWriter {
	private static final Gson GSON = new Gson();
	private final Object object;

	public JsonWriter(Object object) {
		this.object = object;
	}

	@Override
	public String toString() {
		return GSON.toJson(object);
	}
}
