/*
 * A SecurityException with a fixed message, thrown when authenticated decryption fails.
 */
package com.lormerio.mobile.core.sync.e2ee

class SyncE2eeV4AuthenticationException :
    SecurityException("Encrypted synchronization authentication failed")
