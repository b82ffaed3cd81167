/*
 * Builds an IllegalStateException on demand whose message is a fixed Chinese label followed by the
 * stored text.
 */
package app.concurrent;

import app.util.StringUtils;

import java.util.function.Supplier;

public final class MissingOutputSupplier implements Supplier {
    private final String message;

    public MissingOutputSupplier(String message) {
        this.message = message;
    }

    @Override
    public Object get() {
        // The exception is returned, not thrown, so the caller decides whether to throw it.
        return new IllegalStateException(StringUtils.concat("模型输出缺少：", message));
    }
}
