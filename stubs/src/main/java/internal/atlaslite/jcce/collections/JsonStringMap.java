// Replaces outside code: the library's string map read from JSON, written from its callers.
package internal.atlaslite.jcce.collections;

import internal.atlaslite.jcce.json.HasToJson;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.json.JSONParseException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map of strings to strings, in insertion order, written as JSON. The JSON form is a flat
 * array of names and values (<code>["n1","v1","n2","v2"]</code>); pairs
 * (<code>[["n1","v1"]]</code> or <code>[{"n1":"v1"}]</code>) and an object of strings are read as well.
 */
public class JsonStringMap
	extends LinkedHashMap<String, String>
	implements HasToJson
{
	private static final long serialVersionUID = 1L;

	private static final ObjectMapper MAPPER = new ObjectMapper();

	/** An empty map. */
	public JsonStringMap() {
	}

	/**
	 * @param json The JSON form.
	 * @return The map.
	 * @throws JSONParseException If the text is not such JSON.
	 */
	public static JsonStringMap fromJson(String json) throws JSONParseException {
		JsonStringMap result = new JsonStringMap();
		result.read(json);
		return result;
	}

	/** Reads the JSON form into this map, passing each name and value through {@link #decode(String)}. */
	protected void read(String json) throws JSONParseException {
		JsonNode root;
		try {
			root = MAPPER.readTree(json);
		} catch (JsonProcessingException e) {
			throw new JSONParseException("Invalid JSON string map: " + e.getOriginalMessage(), e);
		}
		if (root == null || root.isMissingNode() || root.isNull()) {
			return;
		}
		if (root.isObject()) {
			readObject(root);
		} else if (root.isArray()) {
			if (root.size() > 0 && root.get(0).isTextual()) {
				if (root.size() % 2 != 0) {
					throw new JSONParseException("A JSON string map needs a value for each name");
				}
				for (int i = 0; i < root.size(); i += 2) {
					put(decode(text(root.get(i))), decode(text(root.get(i + 1))));
				}
			} else {
				for (JsonNode item : root) {
					if (item.isArray() && item.size() == 2) {
						put(decode(text(item.get(0))), decode(text(item.get(1))));
					} else if (item.isObject()) {
						readObject(item);
					} else {
						throw new JSONParseException("Unexpected item in a JSON string map: " + item);
					}
				}
			}
		} else {
			throw new JSONParseException("A JSON string map must be an array or an object");
		}
	}

	private void readObject(JsonNode object) throws JSONParseException {
		for (Iterator<Map.Entry<String, JsonNode>> it = object.fields(); it.hasNext();) {
			Map.Entry<String, JsonNode> field = it.next();
			put(decode(field.getKey()), decode(text(field.getValue())));
		}
	}

	private static String text(JsonNode node) throws JSONParseException {
		if (node.isNull()) {
			return null;
		}
		if (!node.isValueNode()) {
			throw new JSONParseException("A JSON string map holds only strings, not " + node);
		}
		return node.asText();
	}

	@Override
	public void toJson(JSONHandler handler) throws IOException {
		handler.startArray();
		for (Map.Entry<String, String> entry : entrySet()) {
			handler.stringValue(encode(entry.getKey()));
			if (entry.getValue() == null) {
				handler.nullValue();
			} else {
				handler.stringValue(encode(entry.getValue()));
			}
		}
		handler.endArray();
	}

	/** @return The name or value as written; this map writes them as they are. */
	protected String encode(String value) {
		return value;
	}

	/** @return The name or value as read; this map reads them as they are. */
	protected String decode(String value) {
		return value;
	}
}
