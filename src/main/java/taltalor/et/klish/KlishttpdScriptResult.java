/*
 * Holds the reply body; getResultMap parses it as a JSON object again on every call.
 */
package taltalor.et.klish;

import org.json.JSONException;

import taltalor.util.json.JsonMap;

/**
 * What the CLI printed for a script.
 */
public class KlishttpdScriptResult {

    private final String output;

    KlishttpdScriptResult(String output) {
        this.output = output;
    }

    public String getOutput() {
        return output;
    }

    /**
     * @return the output read as a JSON object
     */
    public JsonMap getResultMap() throws KlishttpdUnmarshallException {
        try {
            return new JsonMap(output);
        } catch (JSONException e) {
            // Only the parser's message is kept, so callers never see a JSONException type.
            throw new KlishttpdUnmarshallException(e.getMessage());
        }
    }
}
