/*
 * Holds the Android application ID and the live fullscreen and VOD rewarded unit IDs for
 * production ads, which AdRuntimeConfiguration refuses to enable.
 */
package com.lormerio.mobile.core.monetization

/** Inert production provider identifiers. */
internal object AdMobInactiveProductionIds {
    const val APPLICATION_ANDROID = "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX"
    const val LIVE_FULLSCREEN_REWARDED_ANDROID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
    const val VOD_REWARDED_ANDROID = "ca-app-pub-XXXXXXXXXXXXXXXX/YYYYYYYYYY"
}
