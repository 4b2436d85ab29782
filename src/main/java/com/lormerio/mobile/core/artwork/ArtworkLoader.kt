package com.lormerio.mobile.core.artwork

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import com.lormerio.mobile.core.model.PrivateArtworkUrl
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Loads posters through the shared client, bounded in bytes, pixels and time. Images are cached per
 * list, language and address; a failed load gives null and is not cached.
 */
class ArtworkLoader(baseClient: OkHttpClient) {
    private val client = baseClient.newBuilder()
        .callTimeout(CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .build()
    private val cache = LruCache<String, Bitmap>(MAX_CACHED_IMAGES)

    suspend fun load(listId: String, language: String, artwork: PrivateArtworkUrl): Bitmap? {
        val url = artwork.revealForArtworkLoader()
        val key = ArtworkCacheKey.forRequest(listId, language, url)
        cache.get(key)?.let { return it }
        return withContext(Dispatchers.IO) {
            runCatching { fetch(url) }.getOrNull()
        }?.also { cache.put(key, it) }
    }

    private fun fetch(url: String): Bitmap? =
        client.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
            val body = response.body ?: return null
            if (!response.isSuccessful || body.contentLength() > MAX_BYTES) return null
            val source = body.source()
            // One byte past the limit tells an oversized body without a Content-Length.
            source.request(MAX_BYTES + 1)
            if (source.buffer.size > MAX_BYTES) return null
            val bytes = source.readByteArray()
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            var sampleSize = 1
            while (maxOf(bounds.outWidth, bounds.outHeight) / sampleSize > MAX_EDGE_PX) sampleSize *= 2
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sampleSize })
        }

    private companion object {
        const val CALL_TIMEOUT_SECONDS = 10L
        const val MAX_BYTES = 2L * 1024L * 1024L
        const val MAX_EDGE_PX = 512
        const val MAX_CACHED_IMAGES = 64
    }
}
