// Stand-in for androidx.core's Consumer (Google's repository only): named by TaskRunner case 9 only,
// so it is a bare type.
package androidx.core.util;

public interface Consumer<T> {
}
