package json;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

/** Flat string maps as JSON text, and the key=value lines of the lock settings file. */
public class JsonMapper {

	private static final Gson GSON = new Gson();

	public static String toJson(Map<String, String> map) {
		return GSON.toJson(map);
	}

	public static HashMap<String, String> fromJson(String json) {
		return GSON.fromJson(json, new TypeToken<HashMap<String, String>>() {}.getType());
	}

	public static HashMap<String, String> parse(String text) {
		HashMap<String, String> map = new HashMap<>();
		for (String line : text.split("\n")) {
			int eq = line.indexOf('=');
			if (eq > 0) {
				map.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		}
		return map;
	}
}
