// Stand-in for the Alipay SDK's bundled JSON object class: Android's org.json.JSONObject, with
// parse errors thrown unchecked as the SDK's copy does; d(s) quotes a string as JSON.
package org.json.alipay;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public class b extends JSONObject {
    public b(String json) {
        super(parse(json));
    }

    public b(Map map) {
        super(map);
    }

    public static String d(String value) {
        return JSONObject.quote(value);
    }

    private static Map<String, Object> parse(String json) {
        try {
            JSONObject parsed = new JSONObject(json);
            Map<String, Object> values = new LinkedHashMap<>();
            for (Iterator<String> keys = parsed.keys(); keys.hasNext(); ) {
                String key = keys.next();
                values.put(key, parsed.get(key));
            }
            return values;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
