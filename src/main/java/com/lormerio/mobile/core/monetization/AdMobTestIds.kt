package com.lormerio.mobile.core.monetization

/** AdMob test application and rewarded unit IDs for development. */
internal object AdMobTestIds {
    /**
     * Official test IDs, matching the useTestIdsOnly requirement for development ads.
     */
    const val APPLICATION_ANDROID = "ca-app-pub-3940256099942544~3347511713"
    const val REWARDED_ANDROID = "ca-app-pub-3940256099942544/5224354917"
}
