// Stand-in for the ad SDK's ad request (slot) description: keeps what the app sets.
package adsdk;

import mediation.MediationConfig;

public class SlotConfig {
    public String codeId;
    public String userId;
    public String mediaExtra;
    public String adId;
    public String creativeId;
    public String bidAdm;
    public String primeRit;
    public String ext;
    public String userData;
    public String adTag;
    public int adCount;
    public int imageWidth;
    public int imageHeight;
    public int orientation;
    public int adLoadSeq;
    public int nativeAdType;
    public int sceneType;
    public boolean supportDeepLink;
    public boolean supportRenderControl;
    public boolean autoPlay;
    /** Size of an express (template) ad in dp; 0 lets the SDK choose. */
    public float expressWidth;
    public float expressHeight;
    public Object extraInfo;
    public LoadType loadType = LoadType.UNKNOWN;
    public MediationConfig mediationConfig;
}
