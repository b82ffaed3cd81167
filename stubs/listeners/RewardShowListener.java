// Stand-in for the ad SDK's reward show listener; the SDK reports to it through
// com.lorradex.quu.yb.
package listeners;

public interface RewardShowListener {
}
