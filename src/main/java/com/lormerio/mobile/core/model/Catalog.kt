/*
 * Holds a catalogue split into live, movie and series lists, and construction fails if the live or
 * movie list holds an entry of another kind; series lists get no kind check here.
 */
package com.lormerio.mobile.core.model

data class Catalog(
    val live: List<MediaEntry> = emptyList(),
    val movies: List<MediaEntry> = emptyList(),
    val series: List<SeriesEntry> = emptyList(),
) {
    val isEmpty: Boolean
        get() = live.isEmpty() && movies.isEmpty() && series.isEmpty()

    /**
     * Flattens series in list order, keeping each series' own episode order.
     */
    val episodes: List<Episode>
        get() = series.flatMap(SeriesEntry::episodes)

    init {
        require(this.live.all { entry -> entry.kind == MediaKind.LIVE }) {
            "Invalid live catalogue entry"
        }
        require(this.movies.all { entry -> entry.kind == MediaKind.MOVIE }) {
            "Invalid movie catalogue entry"
        }
    }

    override fun toString(): String =
        "Catalog(live=${live.size}, movies=${movies.size}, series=${series.size})"
}
