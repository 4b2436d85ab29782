/*
 * Reads and writes one TrialRecord as a whole value.
 */
package com.lormerio.mobile.core.monetization

interface TrialStateStore {
    fun read(): TrialRecord
    fun write(record: TrialRecord)
}
