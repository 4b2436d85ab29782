/*
 * Decides whether a redirect target shares the first URL's origin by reducing each URL to scheme,
 * lowercased host and port, then comparing them; a URL that fails to parse, has no host or is not
 * http or https gives false.
 */
package com.lormerio.mobile.feature.player

import java.net.URI
import java.util.Locale

object RedirectPolicy {
  fun isSameOrigin(
    initialUrl: String,
    candidateUrl: String,
  ): Boolean {
    val initialOrigin = Origin.parse(initialUrl) ?: return false
    val candidateOrigin = Origin.parse(candidateUrl) ?: return false
    return initialOrigin == candidateOrigin
  }

  private data class Origin(
    val scheme: String,
    val host: String,
    val port: Int,
  ) {
    companion object {
      fun parse(value: String): Origin? {
        val uri = runCatching { URI(value) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return null
        if (scheme != "http" && scheme != "https") return null
        val host = uri.host?.lowercase(Locale.ROOT) ?: return null
        val port = when {
          uri.port >= 0 -> uri.port
          scheme == "https" -> 443
          else -> 80
        }
        return Origin(scheme = scheme, host = host, port = port)
      }
    }
  }
}
