/*
 * Lists four fixed library areas as enum constants.
 */
package com.lormerio.mobile.ui

enum class LibrarySection {
    HOME,
    LIVE,
    MOVIES,
    SERIES,
}
