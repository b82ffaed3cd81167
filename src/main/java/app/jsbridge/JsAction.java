/*
 * Parses semicolon-separated action strings from a JSON object's name field into typed actions
 * with argument lists, and handles one action form that saves a tracking pair. Each piece is
 * matched by prefix against a fixed table of kinds. Pieces that match nothing, or that match none,
 * keep type 1 and are dropped. For kept pieces, the text between the first '(' and the last ')' is
 * split into quoted arguments.
 */
package app.jsbridge;

import android.text.TextUtils;

import app.identifier.AppHolder;
import app.result.ResultKind;
import app.tracking.EventTracker;

import java.util.ArrayList;

import org.json.JSONObject;

public final class JsAction {
    /**
     * Kind number taken from the prefix table; parseActions never produces an action with type 1.
     */
    public int type;
    /**
     * Trimmed arguments with quote characters removed, or null when the action text has no
     * properly ordered parentheses.
     */
    public String[] args;

    public static ArrayList parseActions(JSONObject json) {
        String[] actionArgs;
        ArrayList result = new ArrayList();
        if (json != null) {
            String name = json.optString("name", "");
            // A null object, or an empty or missing name, yields an empty list.
            String[] actions = TextUtils.isEmpty(name) ? null : name.split(";");
            for (int i = 0; actions != null && i < actions.length; i++) {
                String action = actions[i];
                int type = 1;
                if (!TextUtils.isEmpty(action)) {
                    // Kinds are tried in the order ordinals returns, and the first prefix that
                    // matches wins, so that order decides between overlapping prefixes.
                    int[] kinds = ResultKind.ordinals(7);
                    int k = 0;
                    int count = kinds.length;
                    while (true) {
                        if (k >= count) {
                            break;
                        }
                        String prefix;
                        int kind = kinds[k];
                        switch(kind) {
                            case 1 :
                                // A piece starting with none is matched but keeps type 1, so it is
                                // dropped like an unrecognised piece.
                                prefix = "none";
                                break;
                            case 2 :
                                prefix = "js://wappay";
                                break;
                            case 3 :
                                prefix = "js://update";
                                break;
                            case 4 :
                                prefix = "loc:openweb";
                                break;
                            case 5 :
                                prefix = "loc:setResult";
                                break;
                            case 6 :
                                prefix = "loc:exit";
                                break;
                            case 7 :
                                prefix = "js://localWebPay";
                                break;
                            default :
                                throw null;
                        }
                        if (action.startsWith(prefix)) {
                            type = kind;
                            break;
                        }
                        k++;
                    }
                }
                if (type != 1) {
                    String actionText = actions[i];
                    JsAction jsAction = new JsAction();
                    jsAction.type = type;
                    ArrayList argList = new ArrayList();
                    int index = actionText.indexOf('(');
                    int index2 = actionText.lastIndexOf(')');
                    // Both parentheses must exist with ')' after '('. For example, loc:exit gets
                    // null args, while loc:exit() gets one empty argument because the split keeps
                    // the empty string.
                    if (index != -1 && index2 != -1 && index2 > index) {
                        // Splits on a quote, optional spaces, a comma, optional spaces and a
                        // quote, and limit -1 keeps trailing empty pieces. For example, 'tid',
                        // 'a','b' splits into 'tid, a and b', which become tid, a and b after
                        // quote removal.
                        String[] args = actionText.substring(index + 1, index2).split("' *, *'", -1);
                        int length = args.length;
                        for (int j = 0; j < length; j++) {
                            String arg = args[j];
                            // Every single and double quote is removed, including any inside an
                            // argument, not just the outer pair.
                            argList.add(arg.trim().replaceAll("'", "").replaceAll("\"", ""));
                        }
                        actionArgs = (String[]) argList.toArray(new String[0]);
                    } else {
                        actionArgs = null;
                    }
                    jsAction.args = actionArgs;
                    result.add(jsAction);
                }
            }
        }
        return result;
    }

    /**
     * Saves args 1 and 2 through the event tracker only when there are exactly three arguments,
     * the first is tid, and the other two are non-empty. args must be non-null, so an action
     * parsed without parentheses must not be passed here.
     */
    public static void handleTidAction(JsAction action) {
        String[] args = action.args;
        if (args.length == 3 && TextUtils.equals("tid", args[0])) {
            EventTracker proxy = EventTracker.getInstance(AppHolder.getInstance().context);
            if (!TextUtils.isEmpty(args[1]) && !TextUtils.isEmpty(args[2])) {
                proxy.save(args[1], args[2]);
            }
        }
    }
}
