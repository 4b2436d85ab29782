/*
 * Reads, writes and deletes one account sync vault at a single "/api/sync" endpoint, sending a
 * bearer token from the token provider with each request. create checks the base URL and provider,
 * and falls back to DisabledAccountSyncGateway when either is unusable. Every operation first gets
 * and checks a token, and returns Disabled without touching the network if that fails. It then
 * runs the blocking OkHttp call on the IO dispatcher through executeRequest. executeRequest turns
 * exceptions into NetworkFailure or ProtocolFailure and hands the status code, plus an optional
 * size-capped body, to a per-operation interpreter.
 */
package com.lormerio.mobile.core.sync

import java.io.IOException
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * The constructor is private so that instances come only from create, which has already checked
 * the endpoint and supplied a non-null provider.
 */
class OkHttpAccountSyncGateway private constructor(
    private val endpoint: HttpUrl,
    private val tokenProvider: FirebaseIdTokenProvider,
    private val client: OkHttpClient,
    private val nowMillis: () -> Long
) : AccountSyncGateway {
    override val isConfigured: Boolean = true

    override suspend fun read(): AccountSyncTransportResult<AccountSyncRemoteSnapshot> {
        val token = validTokenOrNull() ?: return AccountSyncTransportResult.Disabled
        val request = authenticatedRequest(token)
            .get()
            .build()
        return client.executeRequest(request, readBody = true) { code, body ->
            when {
                // A 404 means nothing is stored remotely, so it becomes an empty snapshot rather
                // than a failure.
                code == HttpURLConnection.HTTP_NOT_FOUND ->
                    AccountSyncTransportResult.Success(AccountSyncRemoteSnapshot(null, null))

                // This branch comes before the 2xx-without-body branch below, so a 2xx with a null
                // body reaches ProtocolFailure there.
                code in 200..299 && body != null ->
                    runCatching {
                        // Any exception thrown while decoding, including from malformed JSON,
                        // becomes ProtocolFailure through runCatching.
                        AccountSyncJson.decodeRemoteSnapshot(body, nowMillis())
                    }.fold(
                        onSuccess = { AccountSyncTransportResult.Success(it) },
                        onFailure = { AccountSyncTransportResult.ProtocolFailure }
                    )

                code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN ->
                    AccountSyncTransportResult.Unauthorized

                code in 200..299 -> AccountSyncTransportResult.ProtocolFailure
                else -> AccountSyncTransportResult.HttpFailure(code)
            }
        }
    }

    override suspend fun write(
        vault: AccountSyncVault,
        expectedUpdatedAt: Long?
    ): AccountSyncTransportResult<Unit> {
        // The vault is checked against the contract before a token is fetched, so an invalid vault
        // never causes a request.
        if (!AccountSyncContract.isValid(vault, nowMillis())) {
            return AccountSyncTransportResult.ProtocolFailure
        }
        // A null expectedUpdatedAt is allowed and passed through to encodePushBody; only negative
        // values are rejected.
        if (expectedUpdatedAt != null && expectedUpdatedAt < 0) {
            return AccountSyncTransportResult.ProtocolFailure
        }
        val token = validTokenOrNull() ?: return AccountSyncTransportResult.Disabled
        val request = authenticatedRequest(token)
            .post(
                AccountSyncJson
                    .encodePushBody(vault, expectedUpdatedAt)
                    .toRequestBody(JSON_MEDIA_TYPE)
            )
            .build()
        return client.executeRequest(request, readBody = false) { code, _ ->
            when {
                code in 200..299 -> AccountSyncTransportResult.Success(Unit)
                // A 409 response is reported as Conflict, separate from other HTTP errors.
                code == HttpURLConnection.HTTP_CONFLICT -> AccountSyncTransportResult.Conflict
                code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN ->
                    AccountSyncTransportResult.Unauthorized

                else -> AccountSyncTransportResult.HttpFailure(code)
            }
        }
    }

    override suspend fun delete(): AccountSyncTransportResult<Unit> {
        val token = validTokenOrNull() ?: return AccountSyncTransportResult.Disabled
        val request = authenticatedRequest(token)
            .delete()
            .build()
        return client.executeRequest(request, readBody = false) { code, _ ->
            when {
                // A 404 counts as success, so deleting data that is already absent does not fail.
                code in 200..299 || code == HttpURLConnection.HTTP_NOT_FOUND ->
                    AccountSyncTransportResult.Success(Unit)

                code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN ->
                    AccountSyncTransportResult.Unauthorized

                else -> AccountSyncTransportResult.HttpFailure(code)
            }
        }
    }

    private suspend fun validTokenOrNull(): String? {
        // Any exception from the provider yields null, which the callers turn into Disabled.
        val token = runCatching { tokenProvider.idToken() }.getOrNull()
        return token?.takeIf { validToken(it) }
    }

    private fun authenticatedRequest(token: String): Request.Builder =
        Request.Builder()
            .url(endpoint)
            .header("Accept", "application/json")
            .header("Authorization", "Bearer $token")

    private suspend fun <T> OkHttpClient.executeRequest(
        request: Request,
        readBody: Boolean,
        interpret: (code: Int, body: String?) -> AccountSyncTransportResult<T>
    ): AccountSyncTransportResult<T> =
        withContext(Dispatchers.IO) {
            try {
                // use closes the response on every path, including when interpret throws.
                newCall(request).execute().use { response ->
                    val body = if (readBody) response.readBoundedBody() else null
                    // A missing body is passed on as null, but a body that readBoundedBody refused
                    // for size is reported as ProtocolFailure here.
                    if (readBody && response.body != null && body == null) {
                        AccountSyncTransportResult.ProtocolFailure
                    } else {
                        interpret(response.code, body)
                    }
                }
            } catch (_: IOException) {
                AccountSyncTransportResult.NetworkFailure
            } catch (_: RuntimeException) {
                // Unexpected runtime failures are reported as protocol failures.
                AccountSyncTransportResult.ProtocolFailure
            }
        }

    // Returns null when the body is missing or exceeds MAX_RESPONSE_BYTES.
    private fun Response.readBoundedBody(): String? {
        val responseBody = body ?: return null
        // contentLength is -1 when the length is unknown, so such bodies pass this check and are
        // measured by buffering below.
        if (responseBody.contentLength() > MAX_RESPONSE_BYTES) {
            return null
        }
        val source = responseBody.source()
        // Buffering one byte beyond the limit detects an oversize body without reading all of it.
        // A 131,073-byte body leaves 131,073 bytes buffered and returns null. A 500-byte body
        // stops at end of stream with 500 bytes buffered and is read in full.
        source.request(MAX_RESPONSE_BYTES + 1L)
        if (source.buffer.size > MAX_RESPONSE_BYTES) {
            return null
        }
        return source.readUtf8()
    }

    companion object {
        private const val MAX_RESPONSE_BYTES = 131_072L
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
        /**
         * Matches control characters and space, which would corrupt the Authorization header
         * value.
         */
        private val tokenControlPattern = Regex("[\\u0000-\\u0020\\u007F]")
        /**
         * Only these hosts may use plain http, and the check matches the host string exactly.
         */
        private val loopbackHosts = setOf("localhost", "127.0.0.1", "::1")
        private const val MAX_TOKEN_LENGTH = 16_384

        fun create(
            baseUrl: String?,
            tokenProvider: FirebaseIdTokenProvider?,
            client: OkHttpClient = OkHttpClient(),
            nowMillis: () -> Long = System::currentTimeMillis
        ): AccountSyncGateway {
            // A missing or rejected URL, or a null provider, gives the disabled gateway instead of
            // throwing.
            val endpoint = buildEndpoint(baseUrl) ?: return DisabledAccountSyncGateway
            val provider = tokenProvider ?: return DisabledAccountSyncGateway
            return OkHttpAccountSyncGateway(endpoint, provider, client, nowMillis)
        }

        private fun buildEndpoint(baseUrl: String?): HttpUrl? {
            val raw = baseUrl?.trim()
            if (raw.isNullOrEmpty()) return null
            val url = raw.toHttpUrlOrNull() ?: return null
            // URLs with credentials, a query or a fragment are rejected outright rather than
            // cleaned.
            if (url.username.isNotEmpty() || url.password.isNotEmpty()) return null
            if (url.query != null || url.fragment != null) return null
            if (url.scheme != "https" && url.host !in loopbackHosts) {
                return null
            }
            return url.newBuilder()
                .encodedPath("/api/sync")
                .query(null)
                .fragment(null)
                .build()
        }

        /**
         * A token is usable only if it is not blank, is at most 16,384 characters long, and
         * contains no control characters or spaces.
         */
        private fun validToken(token: String): Boolean =
            token.isNotBlank() &&
                token.length <= MAX_TOKEN_LENGTH &&
                !tokenControlPattern.containsMatchIn(token)
    }
}
