/*
 * This load error policy builds on Media3's default policy, with a minimum loadable retry count of
 * zero.
 */
package com.lormerio.mobile.feature.player

import androidx.media3.common.C
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

// Failed loads are never retried.
internal object FailFastLoadErrorHandlingPolicy : DefaultLoadErrorHandlingPolicy(0) {
    /**
     * TIME_UNSET marks the error as fatal, so the loader reports it instead of scheduling another
     * attempt.
     */
    override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long =
        C.TIME_UNSET
}
