/*
 * Forwards name, avatar and value set unchanged to the view model's createViewer and returns its
 * Boolean result as is.
 */
package com.lormerio.mobile.ui

import com.lormerio.mobile.core.viewer.ViewerAvatar

class CreateViewerRef(private val receiver: LormeRioViewModel) : (String, ViewerAvatar,
    Set<String>) -> Boolean {
  override fun invoke(
    name: String,
    avatar: ViewerAvatar,
    values: Set<String>,
  ): Boolean = receiver.createViewer(name,avatar,values)
}
