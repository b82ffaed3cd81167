// Stand-in for the ad SDK's mediation privacy configuration interface: the defaults only.
package x1;

public interface b {
}
