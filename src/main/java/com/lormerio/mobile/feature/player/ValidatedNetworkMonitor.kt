/*
 * Exposes whether the network is validated and takes a nullable Boolean listener; it is closeable.
 */
package com.lormerio.mobile.feature.player

import java.io.Closeable

interface ValidatedNetworkMonitor : Closeable {
  fun setListener(listener: ((Boolean) -> Unit)?)

  val isValidated: Boolean
}
