/*
 * Media kind the gate stores in a Prompt.
 */
package com.lormerio.mobile.core.monetization

enum class PrePlayMediaKind { MOVIE, SERIES_EPISODE }
