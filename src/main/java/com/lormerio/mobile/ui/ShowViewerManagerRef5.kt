package com.lormerio.mobile.ui

/**
 * Each call forwards to showViewerManager, the same as ShowViewerManagerRef41 does.
 */
class ShowViewerManagerRef5(private val receiver: LormeRioViewModel) : () -> Unit {
  override fun invoke() {
    receiver.showViewerManager()
  }
}
