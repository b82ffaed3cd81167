// Stand-in for the Alipay SDK's bundled JSON array class: Android's org.json.JSONArray, with parse
// errors thrown unchecked as the SDK's copy does.
package org.json.alipay;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;

public class a_2 extends JSONArray {
    public a_2(String json) {
        super(parse(json));
    }

    public a_2(List list) {
        super((Collection) list);
    }

    private static List<Object> parse(String json) {
        try {
            JSONArray parsed = new JSONArray(json);
            List<Object> values = new ArrayList<>(parsed.length());
            for (int i = 0; i < parsed.length(); i++) {
                values.add(parsed.get(i));
            }
            return values;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
