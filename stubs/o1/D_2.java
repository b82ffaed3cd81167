// Stand-in for the ad SDK's holder of the start configuration.
package o1;

import A1.l_2;

public final class D_2 {
    public static l_2 a;

    private D_2() {
    }
}
