package app.kouapi;

import android.util.SparseArray;

/** A function table: applyFunction answers a function id, get hands out its values. */
public abstract class KouFunctionBase {
    public abstract <T> T applyFunction(int functionId, SparseArray<Object> in, Class<T> clazz);

    public abstract SparseArray<Object> get();
}
