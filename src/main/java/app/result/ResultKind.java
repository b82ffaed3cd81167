package app.result;

/** The action kinds JsAction knows, numbered from 1. */
public final class ResultKind {
    private ResultKind() {
    }

    /** The ordinals 1 to {@code count}, in order. */
    public static int[] ordinals(int count) {
        int[] ordinals = new int[count];
        for (int i = 0; i < count; i++) {
            ordinals[i] = i + 1;
        }
        return ordinals;
    }
}
