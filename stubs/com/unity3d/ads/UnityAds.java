// Stand-in for Unity Ads: ad services are not rebuilt, so no placement is ever ready and
// initialize and show do nothing.
package com.unity3d.ads;

import android.app.Activity;

public final class UnityAds {

    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum UnityAdsError { NOT_INITIALIZED, SHOW_ERROR }

    public static boolean isReady(String placementId) {
        return false;
    }

    public static void initialize(Activity activity, String gameId, IUnityAdsListener listener, boolean testMode) {
    }

    public static void show(Activity activity, String placementId) {
    }
}
