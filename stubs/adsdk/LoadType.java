// Stand-in for the ad SDK's request load types.
package adsdk;

public enum LoadType {
    UNKNOWN
}
