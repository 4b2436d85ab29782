/*
 * Adapts the held view model's showViewerPicker into a no-argument callable.
 */
package com.lormerio.mobile.ui

class ShowViewerPickerRef(private val receiver: LormeRioViewModel) : () -> Unit {
  override fun invoke() {
    receiver.showViewerPicker()
  }
}
