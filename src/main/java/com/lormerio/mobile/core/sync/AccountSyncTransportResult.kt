package com.lormerio.mobile.core.sync

/**
 * Because T is covariant, each Nothing-typed failure object fits a result of any type.
 */
sealed class AccountSyncTransportResult<out T> {
    data class Success<out T>(val value: T) : AccountSyncTransportResult<T>()

    data object Disabled : AccountSyncTransportResult<Nothing>()

    data object Unauthorized : AccountSyncTransportResult<Nothing>()

    data object Conflict : AccountSyncTransportResult<Nothing>()

    data class HttpFailure(val statusCode: Int) : AccountSyncTransportResult<Nothing>()

    data object NetworkFailure : AccountSyncTransportResult<Nothing>()

    data object ProtocolFailure : AccountSyncTransportResult<Nothing>()
}
