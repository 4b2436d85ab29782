/*
 * Names the failure kinds that RepositoryException carries.
 */
package com.lormerio.mobile.data

enum class RepositoryFailure { PROFILE_NOT_FOUND, PROFILE_LIMIT_REACHED, STORE_REJECTED }
