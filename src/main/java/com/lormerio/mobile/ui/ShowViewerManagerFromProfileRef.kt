package com.lormerio.mobile.ui

/**
 * Each call forwards to showViewerManager, the same as ShowViewerManagerFromPickerRef does.
 */
class ShowViewerManagerFromProfileRef(private val receiver: LormeRioViewModel) : () -> Unit {
  override fun invoke() {
    receiver.showViewerManager()
  }
}
