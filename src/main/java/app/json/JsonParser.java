package app.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.Strictness;

import java.lang.reflect.Type;

/** Binds JSON (a JSON text, or a parsed JSON object or array) to a Java type. */
public final class JsonParser {
    static final Gson GSON = new GsonBuilder().serializeNulls().setStrictness(Strictness.LENIENT).create();

    private JsonParser() {
    }

    /** {@code json} is a JSON text or an object whose toString is JSON; lenient, so a bare word reads as a string. */
    public static Object fromJson(Object json, Type type) {
        return GSON.fromJson(String.valueOf(json), type);
    }
}
