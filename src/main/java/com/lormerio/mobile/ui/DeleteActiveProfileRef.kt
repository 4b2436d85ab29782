/*
 * Adapts the held view model's deleteActiveProfile into a no-argument callable.
 */
package com.lormerio.mobile.ui

class DeleteActiveProfileRef(private val receiver: LormeRioViewModel) : () -> Unit {
  override fun invoke() {
    receiver.deleteActiveProfile()
  }
}
