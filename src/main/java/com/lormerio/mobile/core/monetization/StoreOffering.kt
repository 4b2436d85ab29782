/*
 * Describes one store product for display and builds its call-to-action text.
 */
package com.lormerio.mobile.core.monetization

data class StoreOffering(
    val canonicalProduct: String,
    val localizedPrice: String,
    val kind: ProductKind,
    val featured: Boolean,
    val trialEligibility: TrialEligibility = TrialEligibility.UNKNOWN,
) {
    /**
     * Construction fails unless the product is in MonetizationProducts.ALL and the price is
     * non-blank; only premium_yearly_v2 may be featured.
     */
    init {
        require(canonicalProduct in MonetizationProducts.ALL)
        require(localizedPrice.isNotBlank())
        require(!featured || canonicalProduct == "premium_yearly_v2")
    }

    /**
     * Trial wording appears only when both the offering and the account are ELIGIBLE; UNKNOWN on
     * either side gives the plain purchase text.
     */
    fun actionCopy(accountEligibility: TrialEligibility): String =
        if (trialEligibility == TrialEligibility.ELIGIBLE &&
            accountEligibility == TrialEligibility.ELIGIBLE
        ) when (kind) {
            ProductKind.SUBSCRIPTION -> "0,00 € hoy · 7 días · después $localizedPrice con renovación automática"
            ProductKind.LIFETIME -> "Probar 7 días · después decide si comprar por $localizedPrice"
        } else "Comprar por $localizedPrice"
}
