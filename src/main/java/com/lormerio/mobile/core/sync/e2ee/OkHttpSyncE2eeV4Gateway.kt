/*
 * Reads, conditionally writes and deletes one end-to-end encrypted sync snapshot over HTTP, and
 * turns each outcome into an AccountSyncTransportResult. Every operation first asks the token
 * provider for an ID token and returns Disabled when no usable token comes back. It then builds a
 * bearer-authenticated no-store request and runs it on the IO dispatcher through execute. execute
 * passes the status code and an optional size-bounded body to a callback specific to that
 * operation. The create factory hands back DisabledSyncE2eeV4Gateway unless both the base URL and
 * the provider pass its checks, so an instance of this class always holds a validated endpoint.
 */
package com.lormerio.mobile.core.sync.e2ee

import com.lormerio.mobile.core.sync.AccountSyncTransportResult
import com.lormerio.mobile.core.sync.FirebaseIdTokenProvider
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class OkHttpSyncE2eeV4Gateway private constructor(
    private val endpoint: HttpUrl,
    private val tokenProvider: FirebaseIdTokenProvider,
    private val client: OkHttpClient,
) : SyncE2eeV4Gateway {
    override val isConfigured: Boolean = true

    override suspend fun read(): AccountSyncTransportResult<SyncE2eeV4RemoteSnapshot> {
        val token = validTokenOrNull() ?: return AccountSyncTransportResult.Disabled
        val request = authenticatedRequest(token).get().build()
        return execute(request) { code, body ->
            when {
                // A 404 means nothing is stored yet, so it is reported as success with an empty
                // snapshot rather than as a failure.
                code == 404 -> {
                    AccountSyncTransportResult.Success(
                        SyncE2eeV4RemoteSnapshot(null, null),
                    )
                }
                code !in 200..299 -> responseFailure(code)
                body == null -> AccountSyncTransportResult.ProtocolFailure
                else -> runCatching {
                    SyncE2eeV4Json.decodeRemoteSnapshot(body)
                }.fold(
                    onSuccess = { AccountSyncTransportResult.Success(it) },
                    onFailure = { AccountSyncTransportResult.ProtocolFailure },
                )
            }
        }
    }

    override suspend fun write(
        envelope: SyncE2eeV4Envelope,
        expectedRevision: ExpectedSyncRevision,
    ): AccountSyncTransportResult<Unit> {
        val token = validTokenOrNull() ?: return AccountSyncTransportResult.Disabled
        val requestBody = SyncE2eeV4Json
            .encodeWrite(envelope, expectedRevision)
            .toRequestBody(JSON)
        val request = authenticatedRequest(token).post(requestBody).build()
        // The write response body is never read, because only the status matters here. A 409 means
        // the server rejected expectedRevision, and it is surfaced as Conflict.
        return execute(request, readBody = false) { code, _ ->
            when {
                code in 200..299 -> AccountSyncTransportResult.Success(Unit)
                code == 409 -> AccountSyncTransportResult.Conflict
                else -> responseFailure(code)
            }
        }
    }

    override suspend fun delete(): AccountSyncTransportResult<Unit> {
        val token = validTokenOrNull() ?: return AccountSyncTransportResult.Disabled
        val request = authenticatedRequest(token).delete().build()
        return execute(request, readBody = false) { code, _ ->
            when {
                // A 404 also counts as success, so deleting a snapshot that is already gone
                // behaves like a normal delete.
                code in 200..299 || code == 404 -> AccountSyncTransportResult.Success(Unit)
                else -> responseFailure(code)
            }
        }
    }

    private suspend fun validTokenOrNull(): String? {
        // Exceptions from the provider are swallowed and treated the same as a missing token,
        // which makes the public operations return Disabled.
        val token = runCatching { tokenProvider.idToken() }.getOrNull() ?: return null
        return token.takeIf { it.isValidToken() }
    }

    private fun authenticatedRequest(token: String) =
        Request.Builder()
            .url(endpoint)
            .header("Accept", "application/json")
            .header("Authorization", "Bearer $token")
            .header("Cache-Control", "no-store")

    private suspend fun <T> execute(
        request: Request,
        readBody: Boolean = true,
        interpret: (Int, String?) -> AccountSyncTransportResult<T>,
    ): AccountSyncTransportResult<T> =
        withContext(Dispatchers.IO) {
            try {
                client.newCall(request).execute().use { response ->
                    val body = if (readBody) response.readBoundedBody() else null
                    // A body that exists but was rejected as oversized gives ProtocolFailure
                    // before interpret runs. A response with no body passes null to interpret.
                    if (readBody && response.body != null && body == null) {
                        return@withContext AccountSyncTransportResult.ProtocolFailure
                    }
                    interpret(response.code, body)
                }
            } catch (e: IOException) {
                AccountSyncTransportResult.NetworkFailure
            } catch (e: RuntimeException) {
                AccountSyncTransportResult.ProtocolFailure
            }
        }

    // Returns null when the body is larger than MAX_RESPONSE_BYTES.
    private fun Response.readBoundedBody(): String? {
        val source = body ?: return null
        // The declared Content-Length is checked first. An unknown length is reported as -1, so it
        // passes this check and relies on the buffered check below.
        if (source.contentLength() > MAX_RESPONSE_BYTES) return null
        val peeked = source.source()
        // This buffers at most one byte beyond the limit. A 131,072-byte body buffers exactly
        // 131,072 bytes and is read. A 131,073-byte body pushes the buffer past the limit and is
        // rejected.
        peeked.request(MAX_RESPONSE_BYTES + 1)
        if (peeked.buffer.size > MAX_RESPONSE_BYTES) return null
        return peeked.readUtf8()
    }

    companion object {
        const val API_PATH = "/api/sync/v4"

        fun create(
            baseUrl: String?,
            tokenProvider: FirebaseIdTokenProvider?,
            client: OkHttpClient = OkHttpClient(),
        ): SyncE2eeV4Gateway {
            // A missing or invalid base URL, or a null provider, yields the no-op gateway instead
            // of an exception.
            val endpoint = baseUrl.buildEndpoint() ?: return DisabledSyncE2eeV4Gateway
            val provider = tokenProvider ?: return DisabledSyncE2eeV4Gateway
            return OkHttpSyncE2eeV4Gateway(
                endpoint = endpoint,
                tokenProvider = provider,
                client = client,
            )
        }

        private fun String?.buildEndpoint(): HttpUrl? {
            val raw = this?.trim() ?: return null
            if (raw.isEmpty()) return null
            val url = raw.toHttpUrlOrNull() ?: return null
            // URLs that carry credentials, a query or a fragment are rejected rather than
            // stripped. Plain http is accepted only for the loopback hosts.
            if (url.username.isNotEmpty() || url.password.isNotEmpty()) return null
            if (url.query != null || url.fragment != null) return null
            if (url.scheme != "https" && url.host !in LOOPBACK) return null
            // Any path on the base URL is replaced, so a base ending in /app still targets
            // /api/sync/v4.
            return url.newBuilder()
                .encodedPath(API_PATH)
                .query(null)
                .fragment(null)
                .build()
        }

        /**
         * The token must be non-blank, at most 16,384 characters long, and free of spaces and
         * ASCII control characters, so it stays a single safe header value.
         */
        private fun String.isValidToken(): Boolean =
            isNotBlank() && length <= MAX_TOKEN_LENGTH && !contains(TOKEN_CONTROL)

        private fun responseFailure(
            code: Int,
        ): AccountSyncTransportResult<Nothing> =
            when (code) {
                // Both 401 and 403 collapse to Unauthorized. Every other code, including redirects
                // and server errors, becomes HttpFailure carrying that code.
                401, 403 -> AccountSyncTransportResult.Unauthorized
                else -> AccountSyncTransportResult.HttpFailure(code)
            }

        private const val MAX_TOKEN_LENGTH = 16_384
        private const val MAX_RESPONSE_BYTES = 128L * 1024L
        private val JSON = "application/json; charset=utf-8".toMediaType()
        private val TOKEN_CONTROL = Regex("[\\u0000-\\u0020\\u007F]")
        private val LOOPBACK = setOf("localhost", "127.0.0.1", "::1")
    }
}
