/*
 * Single-argument callable passing its viewer id straight to the view model's selectViewer.
 */
package com.lormerio.mobile.ui

class SelectViewerRef(private val receiver: LormeRioViewModel) : (String) -> Unit {
  override fun invoke(viewerId: String) {
    receiver.selectViewer(viewerId)
  }
}
