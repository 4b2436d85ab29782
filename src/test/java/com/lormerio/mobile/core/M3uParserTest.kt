/*
 * Tests M3uParser on inline playlists parsed against a fixed base URL. The helpers parse into a
 * Catalog or pull the M3uParseFailure code out of the thrown exception. Cases cover splitting
 * entries into live, movies and series, Xtream path ids, failure codes, the line and entry limits
 * passed to the parser, and the skipping of single refused entries.
 */
package com.lormerio.mobile.core

import com.lormerio.mobile.core.model.Catalog
import com.lormerio.mobile.core.model.MediaKind
import com.lormerio.mobile.core.model.PlaylistType
import com.lormerio.mobile.core.model.StreamFormat
import com.lormerio.mobile.core.parser.M3uParseException
import com.lormerio.mobile.core.parser.M3uParseFailure
import com.lormerio.mobile.core.parser.M3uParser
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class M3uParserTest {
    /**
     * Relative entry paths resolve against this URL's directory.
     */
    private val base = "https://proveedor.example/listas/principal.m3u".toHttpUrl()

    private fun parse(text: String, type: PlaylistType = PlaylistType.M3U, http: Boolean = false, parser: M3uParser = M3uParser()): Catalog =
        parser.parse(text.reader(), base, type, http)

    /**
     * Fails the test with a cast error if parsing succeeds or throws a different exception.
     */
    private fun failure(text: String, http: Boolean = false, parser: M3uParser = M3uParser()): M3uParseFailure =
        runCatching { parse(text, http = http, parser = parser) }.exceptionOrNull().let { (it as M3uParseException).failure }

    @Test
    fun entriesBecomeLiveMoviesAndSeriesWithTheirDetails() {
        // The input mixes a byte-order mark, a quoted group title containing a comma, VLC option
        // lines, a repeated tvg-id, a relative movie path, episodes out of order and an rtmp
        // address.
        val catalog = parse(
            """
            |${'\uFEFF'}#EXTM3U
            |#EXTINF:-1 tvg-id="uno" tvg-logo="logos/uno.png" group-title="Noticias, 24h",Canal Uno
            |#EXTVLCOPT:http-user-agent=Reproductor/2
            |#EXTVLCOPT:http-referrer=https://proveedor.example/
            |https://cdn.example/uno.m3u8
            |#EXTINF:-1 tvg-id="uno",Canal Uno
            |https://respaldo.example/uno.ts
            |#EXTINF:5400 group-title="Cine",Película
            |peliculas/pelicula.mp4
            |#EXTINF:1800 group-title="Series",Mi Serie - S01E02
            |https://cdn.example/s1e2.mkv
            |#EXTINF:1800 group-title="Series",Mi Serie S01E01
            |https://cdn.example/s1e1.mkv
            |#EXTINF:60,Sin dirección válida
            |rtmp://cdn.example/directo
            """.trimMargin(),
        )
        // Only one live entry is left: the repeated id merges and the rtmp entry is not kept.
        val live = catalog.live.single()
        assertEquals("Canal Uno" to "Noticias, 24h", live.title to live.category)
        // The .m3u8 address gives HLS.
        assertEquals(StreamFormat.HLS, live.format)
        assertNotNull(live.artwork)
        val requests = live.playbackSource!!.requestsForMedia3()
        // Entries with one id are one channel with a fallback; headers go to the primary's origin.
        assertEquals(listOf("https://cdn.example/uno.m3u8", "https://respaldo.example/uno.ts"), requests.map { it.url })
        assertEquals(mapOf("User-Agent" to "Reproductor/2", "Referer" to "https://proveedor.example/"), requests[0].headers)
        assertEquals(emptyMap<String, String>(), requests[1].headers)

        val movie = catalog.movies.single()
        // The relative path peliculas/pelicula.mp4 is joined to the base directory /listas/.
        assertEquals("https://proveedor.example/listas/peliculas/pelicula.mp4", movie.playbackSource!!.primaryUrlForTest())
        val series = catalog.series.single()
        assertEquals("Mi Serie", series.title)
        // Both title forms give the series Mi Serie, and episodes come back sorted as S01E01 then
        // S01E02.
        assertEquals(listOf(1 to 1, 1 to 2), series.episodes.map { it.seasonNumber to it.episodeNumber })
        assertTrue(series.episodes.all { it.media.parentSeriesId == series.id && it.media.kind == MediaKind.SERIES_EPISODE })
    }

    @Test
    fun xtreamPathsNameTheKindAndTheProviderId() {
        val catalog = parse(
            """
            #EXTM3U
            #EXTINF:-1,Canal
            https://proveedor.example/live/u/p/101.ts
            #EXTINF:-1,Película
            https://proveedor.example/movie/u/p/202.mp4
            #EXTINF:-1,Serie S02E03
            https://proveedor.example/series/u/p/303.mkv
            """.trimIndent(),
            type = PlaylistType.XTREAM,
        )
        // With the XTREAM type, the live, movie and series path segments pick the kind in each id.
        assertTrue(catalog.live.single().id.startsWith("xtream:v1:live:"))
        assertTrue(catalog.movies.single().id.startsWith("xtream:v1:movie:"))
        val episode = catalog.series.single().episodes.single()
        // The number at the end of the series path becomes the episode's provider id.
        assertEquals("303", episode.media.providerId!!.revealForProviderRequest())
        assertTrue(catalog.series.single().id.startsWith("xtream:v1:series:"))
        assertEquals(2 to 3, episode.seasonNumber to episode.episodeNumber)
    }

    @Test
    fun badPlaylistsFailWithTheirCode() {
        assertEquals(M3uParseFailure.INVALID_PLAYLIST, failure("<html>no</html>"))
        // A header followed by an entry without an address also counts as invalid.
        assertEquals(M3uParseFailure.INVALID_PLAYLIST, failure("#EXTM3U\n#EXTINF:-1,Sin URL\n"))
        assertEquals(M3uParseFailure.INSECURE_TRANSPORT_REQUIRES_CONSENT, failure("#EXTM3U\n#EXTINF:-1,Canal\nhttp://cdn.example/a.ts"))
        // The same plain-http playlist parses once the http flag is passed.
        assertEquals(1, parse("#EXTM3U\n#EXTINF:-1,Canal\nhttp://cdn.example/a.ts", http = true).live.size)
        // A 2,000-character title exceeds the 1,024-character line limit given to this parser.
        assertEquals(M3uParseFailure.LINE_TOO_LARGE, failure("#EXTM3U\n#EXTINF:-1,${"x".repeat(2_000)}\nhttps://a.example/a.ts", parser = M3uParser(maximumLineChars = 1_024)))
        val three = (1..3).joinToString("\n") { "#EXTINF:-1,Canal $it\nhttps://a.example/$it.ts" }
        // Three entries exceed a limit of two.
        assertEquals(M3uParseFailure.TOO_MANY_ENTRIES, failure("#EXTM3U\n$three", parser = M3uParser(maximumEntries = 2)))
        // An entry that a model refuses is skipped, not fatal.
        val catalog = parse("#EXTM3U\n#EXTINF:-1,Canal\nhttps://user:pw@a.example/a.ts\n#EXTINF:-1,Otro\nhttps://a.example/b.ts")
        assertEquals(listOf("Otro"), catalog.live.map { it.title })
        // Otro had no tvg-logo, so it has no artwork.
        assertNull(catalog.live.single().artwork)
    }
}
