/*
 * Maps function id 9000 to a new KouEngine on each call; every other id yields null, and get
 * always returns null.
 */
package a.b.c.d.e.f.kou;

import android.util.SparseArray;

import app.kouapi.KouFunctionBase;
import app.koucore.KouEngine;

public class KouFunction extends KouFunctionBase {

    @Override
    public <T> T applyFunction(int functionId, SparseArray<Object> in, Class<T> clazz){
        switch (functionId){
            case 9000: return (T) new KouEngine();
        }
        // The in map and clazz are never read here.
        return null;
    }

    @Override
    public SparseArray<Object> get() {
        return null;
    }
}
