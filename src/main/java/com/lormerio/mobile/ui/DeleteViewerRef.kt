/*
 * Passes a viewer id to the view model's deleteViewer, returning its Boolean.
 */
package com.lormerio.mobile.ui

class DeleteViewerRef(private val receiver: LormeRioViewModel) : (String) -> Boolean {
  override fun invoke(viewerId: String): Boolean = receiver.deleteViewer(viewerId)
}
