/*
 * Exercises PayUtils: pulling trade_token out of a result string, Gson-backed JSON parsing and
 * writing, and values read through a shared config or a saved trade token.
 */
package app.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import app.config.PayConfig;

import com.google.gson.reflect.TypeToken;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PayUtilsTest {

    @Test
    public void extractTradeToken() {
        // The token is read from the result={...} block after trade_token=, with its quotes
        // removed. Fields before it, inside and outside the block, are skipped.
        assertEquals("abc", PayUtils.extractTradeToken("a=1;result={x=2&trade_token=\"abc\"}"));
        // An unquoted token ends at &, and the memo block after the result block is ignored.
        assertEquals("t9", PayUtils.extractTradeToken("result={trade_token=t9&y=3};memo={}"));
        // No trade_token inside result, or empty input, gives null.
        assertNull(PayUtils.extractTradeToken("resultStatus={9000};result={x=2}"));
        assertNull(PayUtils.extractTradeToken(""));
    }

    @Test
    public void parseJsonAndToJson() {
        // Surrounding whitespace is accepted. Gson reads numbers into an Object-valued map as
        // Double, which is why ids become 1.0 and 2.0.
        Map<?, ?> object = (Map<?, ?>) PayUtils.parseJson(" {\"name\":\"a\",\"ids\":[1,2]} ",
                new TypeToken<Map<String, Object>>() {}.getType());
        assertEquals("a", object.get("name"));
        assertEquals(Arrays.asList(1.0, 2.0), object.get("ids"));
        // A List<Integer> type token makes the numbers come back as Integer instead.
        List<?> list = (List<?>) PayUtils.parseJson("[3,4]", new TypeToken<List<Integer>>() {}.getType());
        assertEquals(Arrays.asList(3, 4), list);

        Map<String, Object> map = new LinkedHashMap<>();
        map.put("name", "a");
        map.put("ids", Arrays.asList(1, 2));
        // LinkedHashMap keeps insertion order, which makes the key order in the compact output
        // predictable.
        assertEquals("{\"name\":\"a\",\"ids\":[1,2]}", PayUtils.toJson(map));
        assertEquals("[\"x\",{\"k\":true}]", PayUtils.toJson(Arrays.asList("x", Map.of("k", true))));
        // A double quote inside a string is escaped as \".
        assertEquals("\"q\\\"\"", PayUtils.toJson("q\""));
        assertNull(PayUtils.toJson(null));
    }

    @Test
    public void cachedValuesFollowSharedConfigAndSavedTradeToken() {
        Context context = RuntimeEnvironment.getApplication();
        // sharedConfig is static, so it is reset to null in finally to keep other tests from
        // seeing this config.
        PayUtils.sharedConfig = new PayConfig();
        PayUtils.sharedConfig.cacheEnabled = false;
        try {
            // With caching disabled, the cached value is an empty string.
            assertEquals("", PayUtils.getCachedValue(null, context));
        } finally {
            PayUtils.sharedConfig = null;
        }

        PayUtils.saveTradeToken(null, context, "result={trade_token=\"T-1\"}");
        assertEquals("T-1", PayUtils.fetchValue(null, context));
        // A second save overwrites the first, so fetchValue returns the newer token.
        PayUtils.saveTradeToken(null, context, "result={trade_token=\"T-2\"}");
        assertEquals("T-2", PayUtils.fetchValue(null, context));
    }
}
