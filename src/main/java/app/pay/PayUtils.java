/*
 * Static helpers for a payment flow. They turn text into objects and back through the
 * org.json.alipay types with JsonParser and JsonSerializer, and pull a trade_token out of a result
 * string so saveTradeToken can store it. They also fetch values through CacheHelper with different
 * loaders and identifiers, and sort HTTP method names.
 */
package app.pay;

import android.content.Context;
import android.text.TextUtils;

import app.cache.CacheHelper;
import app.cache.ContextLoader;
import app.cache.TokenLoader;
import app.common.TradeLog;
import app.config.PayConfig;
import app.identifier.IdentifierClient;
import app.intent.IntentPayload;
import app.json.JsonParser;
import app.json.JsonSerializer;
import app.settings.ConfigManager;
import app.storage.ErrorLogger;
import app.support.BizLogger;
import app.support.TypeUtils;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public abstract class PayUtils {

	public static PayConfig sharedConfig;

	public static final Object parseJson(String json, Type type) {
		// Null or empty input gives null; whitespace-only text passes this check, trims to empty
		// and goes to the string overload of JsonParser.fromJson.
		if(null == json || 0 == json.length()) {
			return null;
		}
		json = json.trim();
		Object raw;
		// Text wrapped in [] goes to a_2 and text wrapped in {} goes to b, and both results then
		// pass through the Object overload of fromJson; any other text, such as a bare number, is
		// parsed as a string.
		if(json.startsWith("[") && json.endsWith("]")) {
			raw = new org.json.alipay.a_2(json);
		}
		else if(json.startsWith("{") && json.endsWith("}")) {
			raw = new org.json.alipay.b(json);
		}
		else {
			return JsonParser.fromJson(json, type);
		}
		return JsonParser.fromJson(raw, type);
	}

	public static String toJson(Object o) {
		if(null == o) {
			return null;
		}
		o = JsonSerializer.unwrap(o);
		// The unwrapped value decides the branch: simple types go to b.d as their toString(),
		// collections and maps are wrapped, and any other class throws IllegalArgumentException.
		if(TypeUtils.isSimpleType(o.getClass())) {
			return org.json.alipay.b.d(o.toString());
		}
		if(Collection.class.isAssignableFrom(o.getClass())) {
			return new org.json.alipay.a_2((List) o).toString();
		}
		else if(Map.class.isAssignableFrom(o.getClass())) {
			return new org.json.alipay.b((Map) o).toString();
		}
		else {
			throw new IllegalArgumentException("Unsupported Class : " + o.getClass());
		}
	}

	public static String extractTradeToken(String resultStr) {
		String tradeToken = null;
		if(TextUtils.isEmpty(resultStr)) {
			return null;
		}
		// Example: a;result={x=1&trade_token="abc"};b splits into three parts, and only the middle
		// one matches; its pairs split on '&' and yield abc. Later matching parts overwrite
		// earlier ones, and no match returns null.
		String[] resArr = resultStr.split(";");
		for(int i = 0; i < resArr.length; i++) {
			if(resArr[i].startsWith("result={") && resArr[i].endsWith("}")) {
				String str = resArr[i];
				// 8 is the length of result={, and the final character dropped is the closing
				// brace.
				str = str.substring(8, str.length() - 1);
				String[] kvArr = str.split("&");
				for(int k = 0; k < kvArr.length; k++) {
					if(kvArr[k].startsWith("trade_token=\"") && kvArr[k].endsWith("\"")) {
						String str2 = kvArr[k];
						// 13 skips trade_token=" and the last character drops the closing quote;
						// the unquoted form below skips the 12 characters of trade_token=.
						tradeToken = str2.substring(13, str2.length() - 1);
						break;
					}
					else if(kvArr[k].startsWith("trade_token=")) {
						tradeToken = kvArr[k].substring(12);
						break;
					}
				}
			}
		}
		return tradeToken;
	}

	public static void saveTradeToken(IntentPayload callContext, Context context, String resultStr) {
		try {
			String tradeToken = extractTradeToken(resultStr);
			TradeLog.debug("mspl", "trade token: " + tradeToken);
			// The value is stored only when a token was found; any Throwable from the try block is
			// logged and is not passed to the caller.
			if(!TextUtils.isEmpty(tradeToken)) {
				ErrorLogger.putValue(callContext, context, "pref_trade_token", tradeToken);
			}
		}
		catch(Throwable e) {
			BizLogger.logBizError(callContext, "biz", "SaveTradeTokenError", e);
			TradeLog.error(e);
		}
	}

	public static String getCachedValue(IntentPayload callContext, Context context) {
		String value;
		if(!ConfigManager.getConfig().cacheEnabled) {
			// When caching is off in config this returns an empty string, not null, and
			// CacheHelper is never called.
			return "";
		}
		// A null context stays null; otherwise only its application context is handed to the
		// loader.
		Context appContext = null == context ? null : context.getApplicationContext();
		value = (String) CacheHelper.fetchWithCache(1, 1L, TimeUnit.DAYS, new IdentifierClient(10), 
				new ContextLoader(appContext, 0), true, 200L, 
				TimeUnit.MILLISECONDS, callContext, true);
		return value;
	}

	public static String fetchValue(IntentPayload callContext, Context context) {
		String value;
		// Unlike getCachedValue, there is no config check, TokenLoader also receives callContext,
		// and the last flag is false rather than true.
		Context appContext = null == context ? null : context.getApplicationContext();
		value = (String) CacheHelper.fetchWithCache(3, 1L, TimeUnit.DAYS, new IdentifierClient(12), 
				new TokenLoader(callContext, appContext), true, 3L, 
				TimeUnit.SECONDS, callContext, false);
		return value;
	}

	public static boolean isBodyMethod(String method) {
		// Matching is exact and case-sensitive, so post gives false; a null method throws
		// NullPointerException.
		return method.equals("POST") || method.equals("PATCH") || method.equals("PUT") || method.equals("DELETE") || method.equals("MOVE");
	}

	public static boolean isUnsafeMethod(String method) {
		// Any name other than exactly GET or HEAD counts, including OPTIONS or lowercase get.
		return !method.equals("GET") && !method.equals("HEAD");
	}
}
