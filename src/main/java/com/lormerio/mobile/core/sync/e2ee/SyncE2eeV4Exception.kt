/*
 * The single exception type for malformed sync data, always with the same generic message.
 */
package com.lormerio.mobile.core.sync.e2ee

class SyncE2eeV4Exception : IllegalArgumentException("Invalid encrypted synchronization data")
