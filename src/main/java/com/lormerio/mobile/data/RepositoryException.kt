package com.lormerio.mobile.data

/** Carries no message, cause, suppression or stack trace; only the failure kind. */
class RepositoryException(val failure: RepositoryFailure) :
    RuntimeException(null, null, false, false) {
    /**
     * Shows only the failure kind, since there is no message.
     */
    override fun toString(): String = "RepositoryException($failure)"
}
