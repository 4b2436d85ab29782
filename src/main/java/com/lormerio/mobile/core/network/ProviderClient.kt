/*
 * Downloads a profile's playlist over HTTP and turns it into a Catalog with M3uParser. load
 * rejects expired profiles, then M3u profiles fetch their address with a GET, while Xtream
 * profiles POST their credentials to a get.php endpoint derived from the server URL. Both paths
 * meet in executePlaylist, which awaits the OkHttp call without blocking, then on Dispatchers.IO
 * checks the status and declared length, caps the body stream at limits.maximumPlaylistBytes and
 * parses it. Network, status, size and parse failures all surface as ProviderException carrying a
 * ProviderFailure. One derived OkHttpClient per instance serves every request.
 */
package com.lormerio.mobile.core.network

import com.lormerio.mobile.core.model.Catalog
import com.lormerio.mobile.core.model.PlaylistProfile
import com.lormerio.mobile.core.model.PlaylistType
import com.lormerio.mobile.core.parser.M3uParseException
import com.lormerio.mobile.core.parser.M3uParseFailure
import com.lormerio.mobile.core.parser.M3uParser
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.io.use
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Authenticator
import okhttp3.CacheControl
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Provider client: bounded, redirect-free HTTP retrieval with strict URL validation
 * and authenticators and interceptors disabled.
 */
internal class ProviderClient(
    baseClient: OkHttpClient = OkHttpClient(),
    private val parser: M3uParser = M3uParser(),
    private val limits: ProviderClientLimits = ProviderClientLimits(),
    private val nowEpochSeconds: () -> Long = { System.currentTimeMillis() / 1_000 },
) : CatalogProvider {

    // With redirects off, a 3xx response reaches validateStatus and ends as HTTP_FAILURE instead
    // of being followed, and with retries off a failed connection surfaces at once as
    // NETWORK_UNAVAILABLE.
    private val client = baseClient.newBuilder()
        .apply {
            interceptors().clear()
            networkInterceptors().clear()
        }
        .authenticator(Authenticator.NONE)
        .proxyAuthenticator(Authenticator.NONE)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .connectTimeout(limits.connectTimeoutSeconds, TimeUnit.SECONDS)
        .readTimeout(limits.readTimeoutSeconds, TimeUnit.SECONDS)
        .writeTimeout(limits.writeTimeoutSeconds, TimeUnit.SECONDS)
        .callTimeout(limits.callTimeoutSeconds, TimeUnit.SECONDS)
        .build()

    override suspend fun load(profile: PlaylistProfile): Catalog {
        // A null expiry never expires, and the bound is inclusive: with expiresAtEpochSeconds =
        // 1000 and a clock reading 1000, the profile is already rejected.
        if (profile.expiresAtEpochSeconds?.let { it <= nowEpochSeconds() } == true) {
            throw ProviderException(ProviderFailure.EXPIRED_PROFILE)
        }
        return when (profile) {
            is PlaylistProfile.M3u -> loadM3u(profile)
            is PlaylistProfile.Xtream -> loadXtream(profile)
        }
    }

    private suspend fun loadM3u(profile: PlaylistProfile.M3u): Catalog {
        // An M3u address may carry a query, but userinfo and a fragment are still refused.
        val url = profile.networkAccess().address.validWebUrl(
            allowInsecureHttp = profile.allowInsecureHttp,
            allowQuery = true,
        )
        // NO_STORE keeps any cache configured on the client from storing the playlist response.
        val request = Request.Builder().url(url).cacheControl(NO_STORE).get().build()
        return executePlaylist(request, profile.type, profile.allowInsecureHttp)
    }

    private suspend fun loadXtream(profile: PlaylistProfile.Xtream): Catalog {
        val networkAccess = profile.networkAccess()
        val baseUrl = networkAccess.server.validWebUrl(
            allowInsecureHttp = profile.allowInsecureHttp,
            allowQuery = false,
        )
        val url = baseUrl.xtreamEndpoint("get.php")
        // The credentials travel in the POST body, so they never appear in the request URL.
        val form = FormBody.Builder()
            .add("username", networkAccess.username)
            .add("password", networkAccess.password)
            .add("type", "m3u_plus")
            .add("output", "m3u8")
            .build()
        val request = Request.Builder().url(url).cacheControl(NO_STORE).post(form).build()
        return executePlaylist(request, PlaylistType.XTREAM, profile.allowInsecureHttp)
    }

    private suspend fun executePlaylist(
        request: Request,
        sourceType: PlaylistType,
        allowInsecureHttp: Boolean,
    ): Catalog {
        // Only IOException is mapped here, so coroutine cancellation still propagates, and the
        // original cause is not kept in the ProviderException.
        val response = try {
            client.newCall(request).awaitResponse()
        } catch (cause: IOException) {
            throw ProviderException(ProviderFailure.NETWORK_UNAVAILABLE)
        }
        // The body is read and parsed off the caller's thread, which may be the main thread.
        return withContext(Dispatchers.IO) { response.use { completed ->
            completed.validateStatus()
            val responseBody = completed.body
                ?: throw ProviderException(ProviderFailure.INVALID_PLAYLIST)
            // contentLength() is -1 when the length is unknown, so this early check only catches
            // declared oversize bodies, and the stream cap below covers the rest.
            val declaredLength = responseBody.contentLength()
            if (declaredLength > limits.maximumPlaylistBytes) {
                throw ProviderException(ProviderFailure.RESPONSE_TOO_LARGE)
            }

            // BodyLimitExceededException is an IOException, so its catch clause must stay ahead of
            // the IOException clause, or oversize bodies would be reported as NETWORK_UNAVAILABLE.
            try {
                val bounded = LimitedInputStream(responseBody.byteStream(), limits.maximumPlaylistBytes)
                bounded.use { stream ->
                    parser.parse(
                        reader = InputStreamReader(stream, Charsets.UTF_8),
                        baseUrl = completed.request.url,
                        sourceType = sourceType,
                        allowInsecureHttp = allowInsecureHttp,
                    )
                }
            } catch (_: BodyLimitExceededException) {
                throw ProviderException(ProviderFailure.RESPONSE_TOO_LARGE)
            } catch (cause: M3uParseException) {
                throw ProviderException(cause.toProviderFailure())
            } catch (cause: IOException) {
                throw ProviderException(ProviderFailure.NETWORK_UNAVAILABLE)
            }
        } }
    }

    // 401 and 403 become ACCESS_DENIED and 413 becomes RESPONSE_TOO_LARGE. Any other status
    // outside 200..299, including redirects, becomes HTTP_FAILURE.
    private fun Response.validateStatus() {
        when (code) {
            401, 403 -> throw ProviderException(ProviderFailure.ACCESS_DENIED)
            413 -> throw ProviderException(ProviderFailure.RESPONSE_TOO_LARGE)
            else -> if (!isSuccessful) throw ProviderException(ProviderFailure.HTTP_FAILURE)
        }
    }

    private fun String.validWebUrl(allowInsecureHttp: Boolean, allowQuery: Boolean): HttpUrl {
        val parsed = toHttpUrlOrNull() ?: throw ProviderException(ProviderFailure.INVALID_ADDRESS)
        if (parsed.username.isNotEmpty() || parsed.password.isNotEmpty() ||
            parsed.fragment != null || (!allowQuery && parsed.query != null)
        ) {
            throw ProviderException(ProviderFailure.INVALID_ADDRESS)
        }
        if (parsed.scheme == "http" && !allowInsecureHttp) {
            throw ProviderException(ProviderFailure.INSECURE_TRANSPORT_REQUIRES_CONSENT)
        }
        if (parsed.scheme != "https" && parsed.scheme != "http") {
            throw ProviderException(ProviderFailure.INVALID_ADDRESS)
        }
        return parsed
    }

    private fun HttpUrl.xtreamEndpoint(endpointFile: String): HttpUrl {
        val builder = newBuilder().query(null).fragment(null)
        // pathSegments ends with an empty segment for a trailing slash, so the search skips
        // blanks. For /panel/player_api.php/ the segments are [panel, player_api.php, ""] and the
        // index is 1.
        val lastNonBlankIndex = pathSegments.indices.lastOrNull { pathSegments[it].isNotBlank() } ?: -1
        if (lastNonBlankIndex >= 0 &&
            pathSegments[lastNonBlankIndex].lowercase(Locale.ROOT) in KNOWN_XTREAM_ENDPOINTS
        ) {
            // Removal runs from the end down so that earlier indices stay valid as segments shift.
            // The known file name and anything after it are dropped before get.php is appended.
            for (index in pathSegments.lastIndex downTo lastNonBlankIndex) {
                builder.removePathSegment(index)
            }
        }
        return builder.addPathSegment(endpointFile).build()
    }

    // The caller owns the returned Response and must close it. A response that arrives after
    // cancellation is closed here so its connection is released.
    private suspend fun Call.awaitResponse(): Response = suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { cancel() }
        enqueue(object : Callback {
            override fun onFailure(call: Call, exception: IOException) {
                if (continuation.isActive) continuation.resumeWithException(exception)
            }

            override fun onResponse(call: Call, response: Response) {
                if (continuation.isActive) continuation.resume(response) else response.close()
            }
        })
    }

    // The parser's size failures are reported the same way as an oversize body.
    private fun M3uParseException.toProviderFailure(): ProviderFailure = when (failure) {
        M3uParseFailure.INVALID_PLAYLIST -> ProviderFailure.INVALID_PLAYLIST
        M3uParseFailure.TOO_MANY_ENTRIES,
        M3uParseFailure.LINE_TOO_LARGE -> ProviderFailure.RESPONSE_TOO_LARGE
        M3uParseFailure.INSECURE_TRANSPORT_REQUIRES_CONSENT -> ProviderFailure.INSECURE_TRANSPORT_REQUIRES_CONSENT
    }

    // Extends IOException so it can be thrown from read() and still be told apart from real I/O
    // errors by its own catch clause.
    private class BodyLimitExceededException : IOException()

    // A body of exactly maximumBytes passes. Once the count reaches the cap, one extra byte is
    // probed, and any further data throws, so with a cap of 10, an 11-byte body fails on the
    // probe.
    private class LimitedInputStream(
        source: java.io.InputStream,
        private val maximumBytes: Long,
    ) : FilterInputStream(source) {
        /**
         * Stays between 0 and maximumBytes because bulk reads are clamped to the remaining
         * allowance.
         */
        private var consumed = 0L

        override fun read(): Int {
            if (consumed == maximumBytes) {
                if (super.read() != -1) throw BodyLimitExceededException()
                return -1
            }
            val value = super.read()
            if (value >= 0) consumed += 1
            return value
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            // A zero-length request returns 0 without touching the stream or probing past the cap.
            if (length == 0) return 0
            if (consumed == maximumBytes) {
                if (super.read() != -1) throw BodyLimitExceededException()
                return -1
            }
            // With a cap of 100, 95 bytes consumed and a length of 8192, at most 5 bytes are
            // requested. The result never exceeds length, so toInt cannot overflow.
            val remaining = minOf(length.toLong(), maximumBytes - consumed).toInt()
            val read = super.read(buffer, offset, remaining)
            if (read > 0) consumed += read
            return read
        }
    }

    private companion object {
        val NO_STORE: CacheControl = CacheControl.Builder().noStore().build()
        /**
         * Matched against the lowercased last path segment, so GET.PHP is recognised too.
         */
        val KNOWN_XTREAM_ENDPOINTS = setOf("get.php", "player_api.php", "xmltv.php")
    }
}
