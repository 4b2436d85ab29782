/*
 * Supplies an ID token on demand, suspending while it is obtained.
 */
package com.lormerio.mobile.core.sync

interface FirebaseIdTokenProvider {
    suspend fun idToken(): String
}
