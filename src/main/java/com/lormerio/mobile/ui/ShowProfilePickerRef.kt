/*
 * Adapts the held view model's showProfilePicker into a no-argument callable.
 */
package com.lormerio.mobile.ui

class ShowProfilePickerRef(private val receiver: LormeRioViewModel) : () -> Unit {
  override fun invoke() {
    receiver.showProfilePicker()
  }
}
