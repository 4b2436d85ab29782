/*
 * Holds three availability flags; any is true when at least one is set.
 */
package com.lormerio.mobile

data class AccountAvailability(
    val email: Boolean,
    val google: Boolean,
    val apple: Boolean,
) {
    val any: Boolean get() = email || google || apple
}
