// Stand-in for the account-sync backend, which can't be had here: a localhost HTTP server for
// /api/sync (v3 vaults) and /api/sync/v4 (end-to-end encrypted envelopes), one vault per bearer
// token and API version, written from what OkHttpAccountSyncGateway and OkHttpSyncE2eeV4Gateway send
// and expect. Start it by hand: see README.
package com.lormerio.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONObject

class SyncServer(port: Int = 0) : Closeable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val vaults = mutableMapOf<Pair<String, String>, Stored>()
    private var lastRevision = 0L

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext(V3) { exchange -> serve(exchange, "vault", absentMeansNone = true) }
        server.createContext(V4) { exchange -> serve(exchange, "envelope", absentMeansNone = false) }
        server.start()
    }

    override fun close() = server.stop(0)

    /** The v4 payload stored for [token], as the server holds it. */
    fun v4Stored(token: String): String = synchronized(this) { vaults[V4 to token]?.payload.orEmpty() }

    /**
     * A write names the revision it read as expectedUpdatedAt and gets 409 when the stored one
     * differs; null means "only while nothing is stored". A v3 client leaves the field out for null,
     * while a v4 client leaves it out to write whatever is stored.
     */
    private fun serve(exchange: HttpExchange, field: String, absentMeansNone: Boolean) = try {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.takeIf { it.isNotBlank() }
        val key = exchange.httpContext.path to token.orEmpty()
        synchronized(this) {
            when {
                token == null -> exchange.reply(401, null)
                exchange.requestURI.path != exchange.httpContext.path -> exchange.reply(404, null)
                exchange.requestMethod == "GET" -> exchange.reply(
                    vaults[key]?.let { 200 } ?: 404,
                    vaults[key]?.let { JSONObject().put(field, JSONObject(it.payload)).put("updatedAt", it.revision) },
                )
                exchange.requestMethod == "POST" -> {
                    val body = JSONObject(exchange.requestBody.readBytes().decodeToString())
                    val payload = body.optJSONObject(field)
                    val stored = vaults[key]
                    val conflict = when {
                        !body.has("expectedUpdatedAt") -> absentMeansNone && stored != null
                        body.isNull("expectedUpdatedAt") -> stored != null
                        else -> stored?.revision != body.getLong("expectedUpdatedAt")
                    }
                    when {
                        payload == null -> exchange.reply(400, null)
                        conflict -> exchange.reply(409, null)
                        else -> {
                            lastRevision = maxOf(System.currentTimeMillis(), lastRevision + 1)
                            vaults[key] = Stored(payload.toString(), lastRevision)
                            exchange.reply(200, JSONObject().put("updatedAt", lastRevision))
                        }
                    }
                }
                exchange.requestMethod == "DELETE" -> exchange.reply(if (vaults.remove(key) != null) 204 else 404, null)
                else -> exchange.reply(405, null)
            }
        }
    } finally {
        exchange.close()
    }

    private fun HttpExchange.reply(status: Int, body: JSONObject?) {
        val bytes = body?.toString()?.toByteArray()
        if (bytes != null) responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(status, bytes?.size?.toLong() ?: -1)
        bytes?.let(responseBody::write)
    }

    private class Stored(val payload: String, val revision: Long)

    private companion object {
        const val V3 = "/api/sync"
        const val V4 = "/api/sync/v4"
    }
}

/** java -cp … com.lormerio.stubs.SyncServerKt <port> */
fun main(args: Array<String>) {
    val server = SyncServer(args.getOrNull(0)?.toInt() ?: 8090)
    println("Sync backend stand-in at ${server.baseUrl}")
}
