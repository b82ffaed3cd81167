// Stand-in for Flutter's Android embedding: the codec type that platform-view factories name.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
    /** Returns value as the other side would receive it, or throws for a value the codec cannot carry. */
    T convert(T value);
}
