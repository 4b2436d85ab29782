/*
 * Fixed set of stream format choices, including AUTO.
 */
package com.lormerio.mobile.core.model

enum class StreamFormat {
    AUTO,
    HLS,
    MPEG_TS,
    MP4,
    HEVC,
}
