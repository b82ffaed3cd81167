// Stand-in for the ad SDK's mediation options of an ad request: keeps what the app sets.
package mediation;

import java.util.Map;

public class MediationConfig {
    public Map<String, ?> extraData;
    public String rewardName;
    public int rewardAmount;
    public float viewWidth;
    public float viewHeight;
}
