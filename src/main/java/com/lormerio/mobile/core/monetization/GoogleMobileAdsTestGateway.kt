/*
 * Wraps the consent SDK and rewarded test ads behind AdGateway, gating each ad request on a bound
 * activity and on recorded consent. requestConsentAndInitialize binds the activity, refreshes
 * consent info, shows a consent form if one is required, stores the resulting ConsentState in the
 * volatile configuration and initializes MobileAds when ads may be requested. While consent stays
 * UNKNOWN, requestRewarded returns false. Otherwise it loads a rewarded ad on the main thread for
 * the weakly held activity and suspends until the ad ends, turning SDK callbacks into one Boolean.
 */
package com.lormerio.mobile.core.monetization

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class GoogleMobileAdsTestGateway(
    context: Context,
) : AdGateway {
    private val applicationContext = context.applicationContext
    private val consentInformation = UserMessagingPlatform.getConsentInformation(applicationContext)
    /**
     * Held weakly so the gateway does not keep a destroyed activity alive, and when the activity
     * is collected requestRewarded returns false.
     */
    private var host: WeakReference<Activity> = WeakReference(null)
    @Volatile
    private var adConfiguration: AdRuntimeConfiguration = AdRuntimeConfiguration()

    override val configuration: AdRuntimeConfiguration
        get() = adConfiguration

    fun bind(activity: Activity) {
        host = WeakReference(activity)
    }

    fun unbind(activity: Activity) {
        // The identity check keeps an older activity's unbind from clearing a newer activity that
        // is already bound.
        if (host.get() === activity) host.clear()
    }

    suspend fun requestConsentAndInitialize(activity: Activity): Unit = withContext(Dispatchers.Main.immediate) {
        bind(activity)
        val updated = suspendCancellableCoroutine<Boolean> { continuation ->
            val done = AtomicBoolean(false)
            consentInformation.requestConsentInfoUpdate(
                activity,
                ConsentRequestParameters.Builder().build(),
                {
                    if (done.compareAndSet(false, true) && continuation.isActive) {
                        continuation.resume(true)
                    }
                },
                { _ ->
                    if (done.compareAndSet(false, true) && continuation.isActive) {
                        continuation.resume(false)
                    }
                },
            )
        }
        // The consent form is only attempted after a successful info update.
        if (updated) {
            suspendCancellableCoroutine<Unit> { continuation ->
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) {
                    if (continuation.isActive) continuation.resume(Unit)
                }
            }
        }
        // Example: if the update fails and ads cannot be requested, the state is UNKNOWN. If the
        // update succeeds but ads still cannot be requested, it is DENIED.
        val state = when {
            consentInformation.canRequestAds() -> ConsentState.CONTEXTUAL_ALLOWED
            updated -> ConsentState.DENIED
            else -> ConsentState.UNKNOWN
        }
        adConfiguration = adConfiguration.copy(consent = state)
        if (consentInformation.canRequestAds()) MobileAds.initialize(applicationContext) {}
    }

    override suspend fun requestRewarded(testAdUnitId: String): Boolean {
        // Any other ad unit id throws IllegalArgumentException instead of returning false.
        require(testAdUnitId == AdMobTestIds.REWARDED_ANDROID)
        if (!configuration.testAdsEnabled || !configuration.useTestIdsOnly) return false
        if (configuration.consent == ConsentState.UNKNOWN) return false
        val activity = host.get() ?: return false
        return withContext(Dispatchers.Main.immediate) {
            // This returns null both when loading takes over 2000 ms and when loading fails, so
            // both cases give false.
            val ad = withTimeoutOrNull(2_000) { loadRewarded(activity, testAdUnitId) } ?: return@withContext false
            showRewarded(activity, ad)
        }
    }

    private suspend fun loadRewarded(activity: Activity, id: String): RewardedAd? =
        suspendCancellableCoroutine { continuation ->
            RewardedAd.load(
                activity,
                id,
                AdRequest.Builder().build(),
                object : RewardedAdLoadCallback() {
                    override fun onAdLoaded(ad: RewardedAd) {
                        if (continuation.isActive) continuation.resume(ad)
                    }

                    override fun onAdFailedToLoad(error: LoadAdError) {
                        if (continuation.isActive) continuation.resume(null)
                    }
                },
            )
        }

    private suspend fun showRewarded(activity: Activity, ad: RewardedAd): Boolean =
        suspendCancellableCoroutine { continuation ->
            val settled = AtomicBoolean(false)

            // Only the first settle counts. A reward grant resumes true, and a later dismissal is
            // then ignored.
            fun settle(value: Boolean) {
                if (settled.compareAndSet(false, true) && continuation.isActive) {
                    continuation.resume(value)
                }
            }

            ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    // If the ad is dismissed before the reward callback fires, the result is
                    // false.
                    settle(false)
                }

                override fun onAdFailedToShowFullScreenContent(error: AdError) {
                    settle(false)
                }
            }
            ad.show(activity) { settle(true) }
        }
}
