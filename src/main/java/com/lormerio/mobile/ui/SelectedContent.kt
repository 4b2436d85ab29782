/*
 * Models the open item as either one playable media entry or one series.
 */
package com.lormerio.mobile.ui

import com.lormerio.mobile.core.model.MediaEntry
import com.lormerio.mobile.core.model.SeriesEntry

sealed interface SelectedContent {
    data class Playable(val media: MediaEntry) : SelectedContent
    data class Series(val series: SeriesEntry) : SelectedContent
}
