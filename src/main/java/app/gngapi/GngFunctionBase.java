package app.gngapi;

import android.util.SparseArray;

/** A function table: applyFunction answers a function id, get hands out its values. */
public abstract class GngFunctionBase {
    public abstract <T> T applyFunction(int functionId, SparseArray<Object> in, Class<T> clazz);

    public abstract SparseArray<Object> get();
}
