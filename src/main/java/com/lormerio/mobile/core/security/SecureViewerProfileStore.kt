/*
 * Provides the viewer profile store by delegating every call to a default store built on encrypted
 * Android persistence.
 */
package com.lormerio.mobile.core.security

import android.content.Context
import com.lormerio.mobile.core.viewer.DefaultViewerProfileStore
import com.lormerio.mobile.core.viewer.ViewerProfileStore

class SecureViewerProfileStore(context: Context) : ViewerProfileStore by DefaultViewerProfileStore(
    AndroidEncryptedViewerProfilePersistence(context.applicationContext),
)
