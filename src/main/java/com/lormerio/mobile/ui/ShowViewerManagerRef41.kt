package com.lormerio.mobile.ui

/**
 * Each call forwards to showViewerManager, the same as ShowViewerManagerRef5 does.
 */
class ShowViewerManagerRef41(private val receiver: LormeRioViewModel) : () -> Unit {
  override fun invoke() {
    receiver.showViewerManager()
  }
}
