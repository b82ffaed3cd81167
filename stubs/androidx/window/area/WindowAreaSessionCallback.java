// Stand-in for androidx.window's WindowAreaSessionCallback (Google's repository only): named by
// TaskRunner case 7 only, so it is a bare type.
package androidx.window.area;

public interface WindowAreaSessionCallback {
}
