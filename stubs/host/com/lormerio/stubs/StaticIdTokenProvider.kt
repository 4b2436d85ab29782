// Stand-in for the sign-in service (Firebase Authentication), which can't be had here: it hands out
// the ID token it was given, which the sync server stand-in takes as the account; see README.
package com.lormerio.stubs

import com.lormerio.mobile.core.sync.FirebaseIdTokenProvider

class StaticIdTokenProvider(private val token: String) : FirebaseIdTokenProvider {
    override suspend fun idToken(): String = token
}
