package com.lormerio.mobile.support

import android.os.Looper
import com.lormerio.stubs.AndroidKeyStoreStandIn
import com.lormerio.stubs.IptvProviderServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.time.Duration
import java.util.zip.CRC32
import java.util.zip.Deflater
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** PCM mono WAV of a quiet tone: ExoPlayer plays it under Robolectric with no decoder. */
fun wav(seconds: Double, sampleRate: Int = 8_000, bytesPerSample: Int = 2): ByteArray {
    val samples = (seconds * sampleRate).toInt()
    val data = ByteBuffer.allocate(samples * bytesPerSample).order(ByteOrder.LITTLE_ENDIAN)
    repeat(samples) {
        val level = Math.sin(it * 0.05)
        if (bytesPerSample == 2) data.putShort((level * 3_000).toInt().toShort()) else data.put((128 + level * 12).toInt().toByte())
    }
    return ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()); putInt(36 + data.capacity()); put("WAVE".toByteArray())
        put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(1); putInt(sampleRate); putInt(sampleRate * bytesPerSample)
        putShort(bytesPerSample.toShort()); putShort((bytesPerSample * 8).toShort()); put("data".toByteArray()); putInt(data.capacity())
    }.array() + data.array()
}

/** A small solid PNG, written by hand so that no graphics mode is needed. */
fun png(size: Int, argb: Int): ByteArray {
    fun chunk(out: ByteArrayOutputStream, type: String, body: ByteArray) {
        val crc = CRC32().apply { update(type.toByteArray()); update(body) }
        out.write(ByteBuffer.allocate(4).putInt(body.size).array())
        out.write(type.toByteArray()); out.write(body)
        out.write(ByteBuffer.allocate(4).putInt(crc.value.toInt()).array())
    }
    val row = ByteArray(1 + size * 4).also { bytes ->
        for (x in 0 until size) {
            bytes[1 + x * 4] = (argb shr 16).toByte(); bytes[2 + x * 4] = (argb shr 8).toByte()
            bytes[3 + x * 4] = argb.toByte(); bytes[4 + x * 4] = (argb ushr 24).toByte()
        }
    }
    val raw = ByteArray(row.size * size).also { for (y in 0 until size) row.copyInto(it, y * row.size) }
    val deflater = Deflater().apply { setInput(raw); finish() }
    val compressed = ByteArray(raw.size + 64).let { it.copyOf(deflater.deflate(it)) }
    return ByteArrayOutputStream().apply {
        write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        chunk(this, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(8).put(6).put(0).put(0).put(0).array())
        chunk(this, "IDAT", compressed)
        chunk(this, "IEND", ByteArray(0))
    }.toByteArray()
}

/**
 * A provider folder served by the IPTV provider stand-in (live channels are WAV behind .ts names, which
 * ExoPlayer's extractors recognise by their content): two live channels, two movies and a series
 * with two episodes, as an M3U link (playlist.m3u) and as the Xtream account demo / secreto.
 */
class ProviderFixture : ExternalResource() {
    val root: File = Files.createTempDirectory("provider").toFile()
    val server: IptvProviderServer

    init {
        // Playback under Robolectric can leap ahead of its clock: channels and movies last long (movies
        // at a low rate, to stay small), and episodes end soon.
        val lengths = mapOf("live" to wav(300.0), "movie" to wav(1_800.0, 4_000, 1), "series" to wav(2.0))
        for (name in listOf("live/Canal_Uno.ts", "live/Canal_Dos.ts", "movie/Pelicula_Uno.wav",
            "movie/Pelicula_Dos.wav", "series/Mi_Serie_S01E01.wav", "series/Mi_Serie_S01E02.wav")) {
            File(root, name).apply { parentFile.mkdirs() }.writeBytes(lengths.getValue(name.substringBefore('/')))
        }
        File(root, "art/poster.png").apply { parentFile.mkdirs() }.writeBytes(png(8, 0xFF3366CC.toInt()))
        File(root, "not-a-playlist.txt").writeText("hola")
        File(root, "playlist.m3u").writeText(
            """
            #EXTM3U
            #EXTINF:-1 tvg-id="canal.uno" tvg-logo="art/poster.png" group-title="Noticias",Canal Uno
            live/Canal_Uno.ts
            #EXTINF:-1 tvg-id="canal.dos" group-title="Noticias",Canal Dos
            live/Canal_Dos.ts
            #EXTINF:120 tvg-logo="art/poster.png" group-title="Cine",Película Uno
            movie/Pelicula_Uno.wav
            #EXTINF:120 group-title="Cine",Película Dos
            movie/Pelicula_Dos.wav
            #EXTINF:60 group-title="Series",Mi Serie S01E01
            series/Mi_Serie_S01E01.wav
            #EXTINF:60 group-title="Series",Mi Serie S01E02
            series/Mi_Serie_S01E02.wav
            """.trimIndent(),
        )
        server = IptvProviderServer(root, mapOf("demo" to "secreto"))
    }

    val m3uUrl: String get() = "${server.baseUrl}/playlist.m3u"

    /** As a test rule, it also installs the keystore stand-in before the test writes anything. */
    override fun before() = AndroidKeyStoreStandIn.install()

    override fun after() {
        server.close()
        root.deleteRecursively()
    }
}

/** Advances the main looper, and with it Robolectric's clock, in small steps until [done]. */
fun idleUntil(maxSteps: Int = 3_000, stepMs: Long = 10, done: () -> Boolean) {
    repeat(maxSteps) {
        if (done()) return
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        Thread.sleep(1)
    }
    check(done()) { "Condition not reached" }
}
