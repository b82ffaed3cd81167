/*
 * Maps function id 9000 to a new GngEngine on each call; every other id yields null, and get
 * always returns null.
 */
package a.b.c.d.e.f.gng;

import android.util.SparseArray;

import app.gngapi.GngFunctionBase;
import app.gngcore.GngEngine;

public class GngFunction extends GngFunctionBase {
    @Override
    public <T> T applyFunction(int functionId, SparseArray<Object> in, Class<T> clazz){
        switch (functionId){
            case 9000: return (T) new GngEngine();
        }
        // The in map and clazz are never read here.
        return null;
    }

    @Override
    public SparseArray<Object> get() {
        return null;
    }
}
