/*
 * JSONObject parsed from text; the constructor throws JSONException on text that isn't a single
 * object.
 */
package taltalor.util.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object, as the backend prints it.
 */
public class JsonMap extends JSONObject {

    public JsonMap(String json) throws JSONException {
        super(json);
    }
}
