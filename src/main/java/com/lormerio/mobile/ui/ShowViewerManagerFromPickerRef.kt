package com.lormerio.mobile.ui

/**
 * Each call forwards to showViewerManager, the same as ShowViewerManagerFromProfileRef does.
 */
class ShowViewerManagerFromPickerRef(private val receiver: LormeRioViewModel) : () -> Unit {
  override fun invoke() {
    receiver.showViewerManager()
  }
}
