// Stand-in for the ad SDK's start configuration: keeps what the app sets (app id, init extras,
// privacy controller).
package A1;

import o1.H_2;

public class l_2 {
    public final int a;
    /** The app id. */
    public String b;
    /** Init extras. */
    public Object c;
    /** Privacy controller. */
    public H_2 d;

    public l_2(int a) {
        this.a = a;
    }
}
