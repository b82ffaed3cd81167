// Stand-in for the ad SDK's start callback: told once whether the start succeeded.
package o1;

public interface B_2 {
    void success();

    void fail(int code, String message);
}
