/*
 * Adapts the held view model's showAddList into a no-argument callable.
 */
package com.lormerio.mobile.ui

class ShowAddListRef(private val receiver: LormeRioViewModel) : () -> Unit {
  override fun invoke() {
    receiver.showAddList()
  }
}
