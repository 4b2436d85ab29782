/*
 * Holds one trial record in memory; each write replaces it and read returns the latest.
 */
package com.lormerio.mobile.core.monetization

class InMemoryTrialStateStore(
    initial: TrialRecord = TrialRecord(),
) : TrialStateStore {
    private var value = initial
    override fun read(): TrialRecord = value
    override fun write(record: TrialRecord) { value = record }
}
