/*
 * Wraps the JSON claims of an ID token read from a Message and exposes them either as a flat
 * string map or as pretty-printed JSON.
 */
package utils.oauth.oidc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import valriza.message.Message;

public class IDToken {
	
	private String jwtSource;
	private Gson gson = new Gson();
	private JsonObject jsonSource;

	public IDToken(Message m) {
		// The next string of the message is parsed directly as a JSON object, so it must be JSON
		// text, and the Message's read position moves past it.
		jwtSource = m.getNextString();
		jsonSource = gson.fromJson(jwtSource, JsonObject.class);
	}
	
	public HashMap<String, String> getRawJsonAsStringMap() {
		HashMap<String, String> map = new HashMap<>();
		
		Set<Map.Entry<String, JsonElement>> entries = jsonSource.entrySet();
		for (Map.Entry<String, JsonElement> entry : entries) {
			JsonElement value = entry.getValue();
			// Strings stay as they are, numbers and booleans become their text, so 3 gives "3" and
			// true gives "true".
			if (value.isJsonPrimitive()) {
				JsonPrimitive primitive = (JsonPrimitive) value;
				if (primitive.isString()) {
					map.put(entry.getKey(), ((JsonPrimitive)value).getAsString());
				} else if (primitive.isNumber()) {
					map.put(entry.getKey(), String.valueOf(((JsonPrimitive)value).getAsNumber()));
				} else if (primitive.isBoolean()) {
					map.put(entry.getKey(), Boolean.toString(((JsonPrimitive)value).getAsBoolean()));
				}
			} else {
				// Objects, arrays and JSON null are stored as their JSON text, for example
				// ["a","b"] or null.
				map.put(entry.getKey(), entry.getValue().toString());
			}
		}
		
		return map;
	}
	
	public String getPrettyJSon() {
		// A separate pretty-printing Gson is built here; the field instance only parses.
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		return gson.toJson(jsonSource);
	}
	
}
