// Stand-in for the Google Mobile Ads SDK's initialization types (see gms/ads/MobileAds.kt and README).
package com.google.android.gms.ads.initialization

class InitializationStatus

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}
