/*
 * Rewrites each outgoing OkHttp request so that User-Agent and Referer are cleared, then set from
 * PlaybackHeaders only when RedirectPolicy.isSameOrigin accepts the request URL against the
 * initial URL.
 */
package com.lormerio.mobile.feature.player

import okhttp3.Interceptor
import okhttp3.Response

class OriginBoundHeadersInterceptor(
    private val initialUrl: String,
    headers: PlaybackHeaders,
) : Interceptor {
    private val allowedHeaders = headers.asHttpHeaders()

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Clearing comes first so that a request to another origin, such as one reached by a
        // redirect, carries neither header even if the caller set one.
        val builder = request.newBuilder()
            .removeHeader(USER_AGENT)
            .removeHeader(REFERER)
        // Playback headers are only sent to the origin of the initial URL.
        if (RedirectPolicy.isSameOrigin(initialUrl, request.url.toString())) {
            allowedHeaders[USER_AGENT]?.let { builder.header(USER_AGENT, it) }
            allowedHeaders[REFERER]?.let { builder.header(REFERER, it) }
        }
        return chain.proceed(builder.build())
    }

    private companion object {
        const val USER_AGENT = "User-Agent"
        const val REFERER = "Referer"
    }
}
