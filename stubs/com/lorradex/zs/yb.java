// Stand-in for the ad SDK's annotation on its event adapters (the event ids they handle).
package com.lorradex.zs;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface yb {
    int[] yb();
}
