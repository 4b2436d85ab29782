/*
 * Passes viewer id, name, avatar and value set in that order to the view model's updateViewer,
 * returning its Boolean result unchanged.
 */
package com.lormerio.mobile.ui

import com.lormerio.mobile.core.viewer.ViewerAvatar

class UpdateViewerRef(private val receiver: LormeRioViewModel) : (String, String, ViewerAvatar,
    Set<String>) -> Boolean {
  override fun invoke(
    viewerId: String,
    name: String,
    avatar: ViewerAvatar,
    values: Set<String>,
  ): Boolean = receiver.updateViewer(viewerId,name,avatar,values)
}
