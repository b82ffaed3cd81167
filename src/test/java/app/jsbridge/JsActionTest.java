/*
 * Checks that JsAction.parseActions keeps only recognised actions, with their type codes and
 * parsed arguments, and that handleTidAction writes a setResult's values to shared preferences.
 */
package app.jsbridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JsActionTest {

    @Test
    public void parseActionsKeepsKnownActionsWithTheirArguments() throws Exception {
        JSONObject json = new JSONObject().put("name",
                "loc:setResult('tid', 'a \"b\"' ,'c');none;js://wappay;bogus('x');loc:exit");
        List<?> actions = JsAction.parseActions(json);
        // Five segments give three actions, so two segments are dropped.
        assertEquals(3, actions.size());
        JsAction first = (JsAction) actions.get(0);
        assertEquals(5, first.type);
        // Arguments lose their single quotes and the inner double quotes: 'a "b"' becomes a b.
        assertArrayEquals(new String[] {"tid", "a b", "c"}, first.args);
        assertEquals(2, ((JsAction) actions.get(1)).type);
        // An action without arguments has a null args array, not an empty one.
        assertNull(((JsAction) actions.get(1)).args);
        assertEquals(6, ((JsAction) actions.get(2)).type);
        // Null JSON gives an empty list, not null.
        assertEquals(0, JsAction.parseActions(null).size());
    }

    @Test
    public void handleTidActionSavesTheTid() throws Exception {
        JsAction action = (JsAction) JsAction.parseActions(
                new JSONObject().put("name", "loc:setResult('tid','T-1','K-1')")).get(0);
        // For args tid, T-1, K-1, the second value is saved as "tid" and the third as "client_key"
        // in the "app_tid" preferences.
        JsAction.handleTidAction(action);
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("app_tid", Context.MODE_PRIVATE);
        assertEquals("T-1", prefs.getString("tid", null));
        assertEquals("K-1", prefs.getString("client_key", null));
    }
}
