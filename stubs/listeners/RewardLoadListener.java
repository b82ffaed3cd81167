// Stand-in for the ad SDK's reward load listener; the SDK reports to it through
// com.lorradex.qkn.l_2.
package listeners;

public interface RewardLoadListener {
    void onError(int code, String message);
}
