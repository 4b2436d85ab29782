// Stand-in for an IPTV provider's server, which can't be had here: a localhost HTTP server that serves
// the files of one folder (playlists, media, artwork, with byte ranges) and answers Xtream Codes'
// POST /get.php (form username, password, type, output) with an M3U built from the folder's live/,
// movie/ and series/ files for a known account, 401 for a wrong password and 403 for an unknown user.
// Start it by hand: see README.
package com.lormerio.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentLinkedQueue

class IptvProviderServer(
    private val root: File,
    private val accounts: Map<String, String> = emptyMap(),
    port: Int = 0,
) : Closeable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** Every request seen, as its path and its User-Agent and Referer headers. */
    val requests = ConcurrentLinkedQueue<SeenRequest>()

    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        requests += SeenRequest(
            path,
            exchange.requestHeaders.getFirst("User-Agent"),
            exchange.requestHeaders.getFirst("Referer"),
        )
        val segments = path.trim('/').split('/').map { URLDecoder.decode(it, Charsets.UTF_8) }
        when {
            // Only a POST reaches the Xtream branch. A GET of /get.php with its fields in the
            // query string, as Xtream Codes panels commonly take them, falls to the file branch
            // and gets 404 here.
            path == "/get.php" && exchange.requestMethod == "POST" -> xtreamPlaylist(exchange)
            segments.size == 4 && segments[0] in KINDS -> {
                val status = authorize(segments[1], segments[2])
                if (status != 200) exchange.sendResponseHeaders(status, -1)
                else serveFile(exchange, File(File(root, segments[0]), segments[3]))
            }
            exchange.requestMethod == "GET" -> serveFile(exchange, File(root, segments.joinToString("/")))
            else -> exchange.sendResponseHeaders(405, -1)
        }
    }

    private fun authorize(username: String?, password: String?): Int = when {
        username == null || username !in accounts -> 403
        accounts[username] != password -> 401
        else -> 200
    }

    private fun xtreamPlaylist(exchange: HttpExchange) {
        val form = exchange.requestBody.readBytes().decodeToString().split('&').filter { '=' in it }
            .associate { field -> field.split('=', limit = 2).map { URLDecoder.decode(it, Charsets.UTF_8) }.let { it[0] to it[1] } }
        val status = authorize(form["username"], form["password"])
        if (status != 200 || form["type"] != "m3u_plus") {
            exchange.sendResponseHeaders(if (status != 200) status else 400, -1)
            return
        }
        val playlist = buildString {
            append("#EXTM3U\n")
            for (kind in KINDS) {
                File(root, kind).listFiles()?.filter { it.isFile }?.sortedBy { it.name }?.forEach { file ->
                    val title = file.nameWithoutExtension.replace('_', ' ')
                    append("#EXTINF:-1 tvg-id=\"\" tvg-name=\"$title\" group-title=\"${GROUPS.getValue(kind)}\",$title\n")
                    append("$baseUrl/$kind/${form["username"]}/${form["password"]}/${file.name}\n")
                }
            }
        }.toByteArray()
        exchange.responseHeaders.add("Content-Type", "audio/x-mpegurl")
        exchange.sendResponseHeaders(200, playlist.size.toLong())
        exchange.responseBody.write(playlist)
    }

    private fun serveFile(exchange: HttpExchange, file: File) {
        if (!file.isFile || !file.canonicalPath.startsWith(root.canonicalPath)) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        val bytes = file.readBytes()
        // Only the start of a Range header is read. A closed range such as bytes=0-99 still gets
        // every byte from its start to the end of the file, where HTTP would send just the
        // requested span.
        val start = exchange.requestHeaders.getFirst("Range")
            ?.let { Regex("""bytes=(\d+)-""").find(it)?.groupValues?.get(1)?.toIntOrNull() }
            ?.takeIf { it < bytes.size }
        exchange.responseHeaders.add("Content-Type", CONTENT_TYPES[file.extension.lowercase()] ?: "application/octet-stream")
        exchange.responseHeaders.add("Accept-Ranges", "bytes")
        if (start != null) {
            exchange.responseHeaders.add("Content-Range", "bytes $start-${bytes.size - 1}/${bytes.size}")
            exchange.sendResponseHeaders(206, (bytes.size - start).toLong())
            exchange.responseBody.write(bytes, start, bytes.size - start)
        } else {
            exchange.sendResponseHeaders(200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
    }

    data class SeenRequest(val path: String, val userAgent: String?, val referer: String?)

    private companion object {
        val KINDS = listOf("live", "movie", "series")
        val GROUPS = mapOf("live" to "Directo", "movie" to "Películas", "series" to "Series")
        val CONTENT_TYPES = mapOf(
            "m3u" to "audio/x-mpegurl",
            "m3u8" to "application/vnd.apple.mpegurl",
            "wav" to "audio/wav",
            "ts" to "video/mp2t",
            "png" to "image/png",
            "txt" to "text/plain",
        )
    }
}

/** java -cp … com.lormerio.stubs.IptvProviderServerKt <folder> <port> [username password] */
fun main(args: Array<String>) {
    val accounts = if (args.size >= 4) mapOf(args[2] to args[3]) else emptyMap()
    val server = IptvProviderServer(File(args[0]), accounts, args.getOrNull(1)?.toInt() ?: 8080)
    println("IPTV provider stand-in at ${server.baseUrl} serving ${File(args[0]).absolutePath}")
}
