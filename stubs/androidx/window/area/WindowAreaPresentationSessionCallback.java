// Stand-in for androidx.window's WindowAreaPresentationSessionCallback (Google's repository only):
// named by TaskRunner case 6 only, so it is a bare type.
package androidx.window.area;

public interface WindowAreaPresentationSessionCallback {
}
