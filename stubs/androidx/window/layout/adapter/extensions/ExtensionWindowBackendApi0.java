// Stand-in for androidx.window's ExtensionWindowBackendApi0 (Google's repository only): the helper
// TaskRunner case 9 forwards to; plain, it does nothing.
package androidx.window.layout.adapter.extensions;

import androidx.core.util.Consumer;

public final class ExtensionWindowBackendApi0 {
    public static void a(Consumer<?> consumer) {
    }
}
