// Stand-in for the ad SDK's check whether its live module is already set up: it never is here.
package com.lorradex.vdd;

public final class tn {
    private tn() {
    }

    public static boolean yb() {
        return false;
    }
}
