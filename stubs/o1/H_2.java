// Stand-in for the ad SDK's privacy controller base class: the defaults, with nothing to decide.
package o1;

public class H_2 {
}
