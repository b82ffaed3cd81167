// Stand-in for the ad SDK's mediation state of a reward ad: whether it can be shown.
package mediation;

public final class MediationRewardManager {
    private final boolean ready;

    public MediationRewardManager(boolean ready) {
        this.ready = ready;
    }

    public boolean isReady() {
        return ready;
    }
}
