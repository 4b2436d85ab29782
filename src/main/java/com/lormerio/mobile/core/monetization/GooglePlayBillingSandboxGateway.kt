/*
 * Connects the app's paywall to Google Play Billing: it loads product details and turns them into
 * store offerings, launches purchases, restores earlier purchases and opens the subscription
 * management page. The selections cache is filled as a side effect of offerings() and read by
 * purchase() and manageSubscription(). A purchase parks a CompletableDeferred in pendingPurchase,
 * and onPurchasesUpdated completes it when the billing library reports back. A purchase counts as
 * granted only after the verifier returns an entitlement and, if needed, the purchase is
 * acknowledged. bind() must receive a live Activity before purchase() or manageSubscription() can
 * do anything.
 */
package com.lormerio.mobile.core.monetization

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import java.lang.ref.WeakReference
import kotlin.coroutines.resume
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class GooglePlayBillingSandboxGateway(
    context: Context,
    private val verifier: PlayPurchaseVerifier = DisabledPlayPurchaseVerifier,
) : PurchaseGateway, PurchasesUpdatedListener {
    private val applicationContext = context.applicationContext
    /**
     * SupervisorJob keeps one failed verification coroutine from cancelling the scope and later
     * launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Held weakly so this long-lived gateway does not keep a destroyed Activity alive.
     */
    private var activityRef: WeakReference<Activity?> = WeakReference(null)
    /**
     * Volatile because it is written on the main thread and read from billing callbacks and IO
     * coroutines.
     */
    @Volatile private var pendingPurchase: CompletableDeferred<PurchaseResult>? = null
    /**
     * Keyed by canonical product id and filled only by toOffering. The insertion order follows the
     * order of query results, which the firstOrNull in manageSubscription depends on.
     */
    private val selections = linkedMapOf<String, BillingSelection>()
    /**
     * Pending one-time purchases are enabled, so onPurchasesUpdated can receive purchases in the
     * PENDING state.
     */
    private val client: BillingClient = BillingClient.newBuilder(applicationContext)
        .setListener(this)
        .enablePendingPurchases(
            PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .build(),
        )
        .enableAutoServiceReconnection()
        .build()

    override val isFullyConfigured: Boolean
        get() = true

    fun bind(activity: Activity) {
        activityRef = WeakReference(activity)
    }

    /**
     * The identity check stops an older Activity's unbind from clearing a newer Activity that was
     * already bound.
     */
    fun unbind(activity: Activity) {
        if (activityRef.get() === activity) activityRef.clear()
    }

    override suspend fun offerings(): List<StoreOffering> = withContext(Dispatchers.IO) {
        // A failed connection looks the same to callers as a store with no products.
        if (!ensureConnected()) return@withContext emptyList()
        val subscriptions = queryDetails(
            listOf("premium_monthly_v2", "premium_yearly_v2"),
            BillingClient.ProductType.SUBS,
        )
        val lifetime = queryDetails(
            listOf("premium_lifetime_v2"),
            BillingClient.ProductType.INAPP,
        )
        (subscriptions + lifetime)
            .mapNotNull(::toOffering)
            .sortedBy {
                // This gives a fixed display order: monthly, then yearly, then lifetime and any
                // other id.
                when (it.canonicalProduct) {
                    "premium_monthly_v2" -> 0
                    "premium_yearly_v2" -> 1
                    else -> 2
                }
            }
    }

    override suspend fun purchase(
        canonicalProduct: String,
        obfuscatedAccountId: String?,
    ): PurchaseResult = withContext(Dispatchers.Main.immediate) {
        if (!isFullyConfigured || canonicalProduct !in MonetizationProducts.ALL) {
            return@withContext PurchaseResult.NotConfigured
        }
        val activity = activityRef.get() ?: return@withContext PurchaseResult.NotConfigured
        // On a cache miss, offerings() is called only to refill selections. Its returned list is
        // discarded and the map is read again.
        val selection = selections[canonicalProduct] ?: offerings().let { selections[canonicalProduct] }
            ?: return@withContext PurchaseResult.NotConfigured
        // Refuses a second flow while one is awaited, since starting it would overwrite
        // pendingPurchase and orphan the first caller.
        if (pendingPurchase?.isActive == true) return@withContext PurchaseResult.Pending

        // The trial offer is used only when an account id is given and not blank. For a lifetime
        // product, trialOfferToken is null, so the one-time offer token stored as
        // regularOfferToken is used.
        val offerToken = when {
            obfuscatedAccountId.isNullOrBlank() -> selection.regularOfferToken
            else -> selection.trialOfferToken ?: selection.regularOfferToken
        }
        val productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(selection.details)
            .apply { if (!offerToken.isNullOrBlank()) setOfferToken(offerToken) }
            .build()
        val flowBuilder = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productParams))
        // An empty id or one over 64 characters is dropped silently, and the flow still launches
        // without it.
        obfuscatedAccountId?.takeIf { it.length in 1..64 }?.let {
            flowBuilder.setObfuscatedAccountId(it)
        }
        val deferred = CompletableDeferred<PurchaseResult>()
        // Set before launching so a callback that arrives during launch can still find it.
        pendingPurchase = deferred
        val launch = client.launchBillingFlow(activity, flowBuilder.build())
        // If launch fails, the slot is cleared, because onPurchasesUpdated will not arrive to
        // clear it.
        if (launch.responseCode != BillingClient.BillingResponseCode.OK) {
            pendingPurchase = null
            return@withContext PurchaseResult.FailedClosed
        }
        // Suspends until onPurchasesUpdated, or the verification it starts, completes this
        // deferred.
        deferred.await()
    }

    override suspend fun restore(): PurchaseResult = withContext(Dispatchers.IO) {
        if (!ensureConnected()) return@withContext PurchaseResult.NotConfigured
        val active = queryPurchases(BillingClient.ProductType.SUBS) + queryPurchases(BillingClient.ProductType.INAPP)
        // Returns the first PURCHASED item that verifies, subscriptions before one-time products.
        // Pending items are skipped, and an empty or fully unverified list gives FailedClosed.
        for (purchase in active) {
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                verifyAndAcknowledge(purchase)?.let { return@withContext PurchaseResult.Verified(it) }
            }
        }
        PurchaseResult.FailedClosed
    }

    override suspend fun manageSubscription(): Boolean = withContext(Dispatchers.Main.immediate) {
        val activity = activityRef.get() ?: return@withContext false
        // With an empty cache, no subscription is found and the URL omits the sku parameter.
        val product = selections.keys.firstOrNull {
            it == "premium_monthly_v2" || it == "premium_yearly_v2"
        }
        val url = buildString {
            append("https://play.google.com/store/account/subscriptions?package=")
            append(Uri.encode(applicationContext.packageName))
            product?.let { append("&sku=").append(Uri.encode(it)) }
        }
        // Any failure to start the Activity, such as no handler for the URL, returns false.
        runCatching {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            true
        }.getOrDefault(false)
    }

    override fun onPurchasesUpdated(
        result: BillingResult,
        purchases: List<Purchase>?,
    ) {
        // Updates that arrive while no purchase is awaited are ignored.
        val deferred = pendingPurchase ?: return
        // Response codes map as follows: OK follows the purchase state, user cancel gives
        // Cancelled, and every other code gives FailedClosed.
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // Only the first purchase in the update is considered.
                val purchase = purchases?.firstOrNull()
                if (purchase == null) {
                    completePurchase(PurchaseResult.FailedClosed)
                } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                    completePurchase(PurchaseResult.Pending)
                } else {
                    // Verification suspends, so it runs on the IO scope while purchase() keeps
                    // awaiting the same deferred.
                    scope.launch {
                        val state = verifyAndAcknowledge(purchase)
                        completePurchase(state?.let(PurchaseResult::Verified) ?: PurchaseResult.FailedClosed)
                    }
                }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> completePurchase(PurchaseResult.Cancelled)
            else -> if (deferred.isActive) completePurchase(PurchaseResult.FailedClosed)
        }
    }

    /**
     * Completes whichever deferred is current at call time, then frees the slot for the next flow.
     */
    private fun completePurchase(result: PurchaseResult) {
        pendingPurchase?.complete(result)
        pendingPurchase = null
    }

    private suspend fun ensureConnected(): Boolean {
        // When the client is not ready, this suspends until setup finishes. The disconnect
        // callback does nothing, so only onBillingSetupFinished or cancellation ends the wait.
        if (client.isReady) return true
        return suspendCancellableCoroutine { continuation ->
            client.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) {
                    // The isActive guard stops a late callback from resuming a cancelled or
                    // already-resumed continuation.
                    if (continuation.isActive) {
                        continuation.resume(result.responseCode == BillingClient.BillingResponseCode.OK)
                    }
                }

                override fun onBillingServiceDisconnected() = Unit
            })
        }
    }

    private suspend fun queryDetails(
        ids: List<String>,
        type: String,
    ): List<ProductDetails> = suspendCancellableCoroutine { continuation ->
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(
                ids.map {
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(it)
                        .setProductType(type)
                        .build()
                },
            )
            .build()
        // Any error code resumes with an empty list rather than throwing.
        client.queryProductDetailsAsync(params) { result, details ->
            if (continuation.isActive) {
                continuation.resume(
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                        details.productDetailsList
                    } else {
                        emptyList()
                    },
                )
            }
        }
    }

    /**
     * Returns null for ids outside MonetizationProducts.ALL, or when no price can be found. Such
     * products get no cache entry.
     */
    private fun toOffering(details: ProductDetails): StoreOffering? {
        val product = details.productId.takeIf { it in MonetizationProducts.ALL } ?: return null
        val isSubscription = details.productType == BillingClient.ProductType.SUBS
        // A trial offer is the first offer that has a free phase lasting exactly seven days,
        // written as the ISO 8601 period P7D.
        val trialOffer = details.subscriptionOfferDetails.orEmpty().firstOrNull { offer ->
            offer.pricingPhases.pricingPhaseList.any {
                it.priceAmountMicros == 0L && it.billingPeriod == "P7D"
            }
        }
        // Prefers the first offer with no free phase. If every offer has one, it falls back to the
        // first offer.
        val regularOffer = details.subscriptionOfferDetails.orEmpty().firstOrNull { offer ->
            offer.pricingPhases.pricingPhaseList.none { it.priceAmountMicros == 0L }
        } ?: details.subscriptionOfferDetails.orEmpty().firstOrNull()
        val lifetime = details.oneTimePurchaseOfferDetailsList?.firstOrNull()
        // Shows the last pricing phase, which is the price after any trial. For example, phases of
        // free for P7D and then 4.99 monthly give "4.99".
        val formatted = if (isSubscription) {
            (trialOffer ?: regularOffer)?.pricingPhases?.pricingPhaseList?.lastOrNull()?.formattedPrice
        } else {
            lifetime?.formattedPrice
        } ?: return null
        selections[product] = BillingSelection(
            details = details,
            trialOfferToken = trialOffer?.offerToken,
            regularOfferToken = if (isSubscription) regularOffer?.offerToken else lifetime?.offerToken,
        )
        return StoreOffering(
            product,
            formatted,
            if (isSubscription) ProductKind.SUBSCRIPTION else ProductKind.LIFETIME,
            product == "premium_yearly_v2",
            when {
                // Trial eligibility works as follows: offers without a trial mean INELIGIBLE, and
                // a subscription with no offers at all stays UNKNOWN.
                !isSubscription -> TrialEligibility.UNKNOWN
                trialOffer != null -> TrialEligibility.ELIGIBLE
                details.subscriptionOfferDetails.orEmpty().isNotEmpty() -> TrialEligibility.INELIGIBLE
                else -> TrialEligibility.UNKNOWN
            },
        )
    }

    /**
     * Errors resume with an empty list, so restore() reports FailedClosed instead of an exception.
     */
    private suspend fun queryPurchases(type: String): List<Purchase> =
        suspendCancellableCoroutine { continuation ->
            client.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                    .setProductType(type)
                    .build(),
            ) { result, purchases ->
                if (continuation.isActive) {
                    continuation.resume(
                        if (result.responseCode == BillingClient.BillingResponseCode.OK) purchases else emptyList(),
                    )
                }
            }
        }

    /**
     * Returns null when the verifier is not configured, when no product is known, when
     * verification gives nothing or when acknowledgement fails.
     */
    private suspend fun verifyAndAcknowledge(purchase: Purchase): EntitlementState? {
        if (!verifier.isConfigured) return null
        val product = purchase.products.firstOrNull { it in MonetizationProducts.ALL } ?: return null
        val entitlement = verifier.verify(
            product,
            purchase.purchaseToken,
        ) ?: return null
        // Already acknowledged purchases skip the acknowledge call.
        if (purchase.isAcknowledged) return entitlement
        val acknowledged = suspendCancellableCoroutine { continuation ->
            client.acknowledgePurchase(
                AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build(),
            ) { result ->
                if (continuation.isActive) {
                    continuation.resume(result.responseCode == BillingClient.BillingResponseCode.OK)
                }
            }
        }
        // A verified purchase whose acknowledgement fails still yields null, so callers treat it
        // as not granted.
        return if (acknowledged) entitlement else null
    }

    /**
     * Holds what purchase() needs to launch a flow for one product without querying the store
     * again.
     */
    private data class BillingSelection(
        val details: ProductDetails,
        val trialOfferToken: String?,
        val regularOfferToken: String?,
    )
}
