package com.lormerio.mobile.core.library

/** Key built from kind and ref, used to detect duplicate records within a list. */
fun LocalFavoriteRecord.identityKey(): String = "${kind.wireValue}:$ref"

/**
 * Same kind:ref shape as favorite keys, with kinds from VodMediaKind.
 */
fun LocalVodProgressRecord.identityKey(): String = "${kind.wireValue}:$ref"
