package com.lormerio.mobile.ui

import com.lormerio.mobile.core.model.MediaEntry

// Entries sharing the current entry's category sort first.
private class CurrentCategoryComparator(private val current: MediaEntry) : Comparator<MediaEntry> {
    /**
     * The arguments are swapped so that true sorts first. For example, a in the category and b
     * outside it gives -1. All other pairs tie.
     */
    override fun compare(a: MediaEntry, b: MediaEntry): Int = compareValues(
        b.category == current.category,
        a.category == current.category,
    )
}
