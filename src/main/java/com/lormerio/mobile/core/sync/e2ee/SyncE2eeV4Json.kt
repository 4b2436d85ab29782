/*
 * Turns envelopes and write requests into JSON and parses server snapshots back, rejecting any
 * input whose shape is not exactly as expected. Each decoder runs inside protect, so any parse or
 * validation error surfaces as a plain SyncE2eeV4Exception. Checks on field values, beyond their
 * JSON types, come from the envelope's own constructor.
 */
package com.lormerio.mobile.core.sync.e2ee

import org.json.JSONObject

object SyncE2eeV4Json {
    private val ENVELOPE_FIELDS = setOf(
        "version", "algorithm", "kdf", "vaultId", "salt", "nonce", "ciphertext", "aadVersion",
    )

    private val REMOTE_FIELDS = setOf("envelope", "updatedAt")

    fun encodeEnvelope(envelope: SyncE2eeV4Envelope): JSONObject {
        return JSONObject()
            .put("version", envelope.version)
            .put("algorithm", envelope.algorithm)
            .put("kdf", envelope.kdf)
            .put("vaultId", envelope.vaultId)
            .put("salt", envelope.salt)
            .put("nonce", envelope.nonce)
            .put("ciphertext", envelope.ciphertext)
            .put("aadVersion", envelope.aadVersion)
    }

    fun encodeWrite(
        envelope: SyncE2eeV4Envelope,
        expected: ExpectedSyncRevision,
    ): String {
        val payload = JSONObject().put("envelope", encodeEnvelope(envelope))
        // Missing sends an explicit null, Exact sends its timestamp, and Any leaves the key out,
        // so the three cases stay distinct in the JSON.
        when (expected) {
            ExpectedSyncRevision.Missing -> payload.put("expectedUpdatedAt", JSONObject.NULL)
            is ExpectedSyncRevision.Exact -> payload.put("expectedUpdatedAt", expected.updatedAt)
            ExpectedSyncRevision.Any -> Unit
        }
        return payload.toString()
    }

    fun decodeEnvelope(raw: JSONObject): SyncE2eeV4Envelope = protect {
        requireOnly(raw, ENVELOPE_FIELDS)
        SyncE2eeV4Envelope(
            version = exactInt(raw, "version"),
            algorithm = string(raw, "algorithm"),
            kdf = string(raw, "kdf"),
            vaultId = string(raw, "vaultId"),
            salt = string(raw, "salt"),
            nonce = string(raw, "nonce"),
            ciphertext = string(raw, "ciphertext"),
            aadVersion = exactInt(raw, "aadVersion"),
        )
    }

    fun decodeRemoteSnapshot(raw: String): SyncE2eeV4RemoteSnapshot = protect {
        val root = JSONObject(raw)
        requireOnly(root, REMOTE_FIELDS)
        require(root.has("envelope") && root.has("updatedAt"))
        // A snapshot must be either fully empty or fully filled: envelope null with updatedAt 5
        // passes the has check but fails the next require.
        val empty = root.isNull("envelope") || root.isNull("updatedAt")
        if (empty) {
            require(root.isNull("envelope") && root.isNull("updatedAt"))
            SyncE2eeV4RemoteSnapshot(envelope = null, updatedAt = null)
        } else {
            val envelope = (root.opt("envelope") as? JSONObject ?: invalid()).let(::decodeEnvelope)
            val updatedAt = exactLong(root, "updatedAt").also { if (it < 0L) invalid() }
            SyncE2eeV4RemoteSnapshot(envelope, updatedAt)
        }
    }

    private fun requireOnly(obj: JSONObject, fields: Set<String>) {
        // This rejects unknown keys only; absent keys are caught later, because opt returns null
        // and the typed readers then fail.
        require(obj.keys().asSequence().all { it in fields })
    }

    private fun string(obj: JSONObject, key: String): String =
        obj.opt(key) as? String ?: invalid()

    private fun exactInt(obj: JSONObject, key: String): Int {
        val value = exactLong(obj, key)
        // 2147483648 fits the Long read but lies outside Int, so it is rejected rather than
        // wrapped.
        if (value !in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) invalid()
        return value.toInt()
    }

    private fun exactLong(obj: JSONObject, key: String): Long {
        val value = obj.opt(key)
        // Only integral boxed types pass, so 4.0 or the string "4" is rejected rather than
        // coerced.
        if (value !is Byte && value !is Short && value !is Int && value !is Long) invalid()
        return (value as Number).toLong()
    }

    /**
     * Both branches discard the original exception and its message, so callers see only the
     * generic text whatever failed.
     */
    private inline fun <T> protect(block: () -> T): T = try {
        block()
    } catch (e: SyncE2eeV4Exception) {
        throw SyncE2eeV4Exception()
    } catch (e: Exception) {
        throw SyncE2eeV4Exception()
    }

    private fun invalid(): Nothing = throw SyncE2eeV4Exception()
}
