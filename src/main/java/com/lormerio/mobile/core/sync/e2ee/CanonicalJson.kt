/*
 * Serializes org.json trees into one deterministic string. Object keys are written in sorted order
 * and no whitespace is added. Only null, strings, booleans and integral numbers are accepted as
 * leaves, so the same content always yields identical text.
 */
package com.lormerio.mobile.core.sync.e2ee

import org.json.JSONArray
import org.json.JSONObject

/** Writes JSON with sorted object keys; only integral numbers are accepted. */
internal object CanonicalJson {
    fun write(value: Any?): String = StringBuilder().also { appendValue(it, value) }.toString()

    private fun appendValue(builder: StringBuilder, value: Any?) {
        when {
            // JSONObject.NULL and Kotlin null both become the literal null.
            value == null || value == JSONObject.NULL -> builder.append("null")
            value is JSONObject -> {
                builder.append('{')
                // Keys sort by String natural order (UTF-16 code units), e.g.
                // {"b":1,"a":[true,null]} writes {"a":[true,null],"b":1}.
                value.keys().asSequence().toList().sorted().forEachIndexed { index, key ->
                    if (index > 0) builder.append(',')
                    appendQuoted(builder, key)
                    builder.append(':')
                    appendValue(builder, value.opt(key))
                }
                builder.append('}')
            }
            value is JSONArray -> {
                builder.append('[')
                for (index in 0 until value.length()) {
                    if (index > 0) builder.append(',')
                    appendValue(builder, value.opt(index))
                }
                builder.append(']')
            }
            value is String -> appendQuoted(builder, value)
            value is Boolean -> builder.append(if (value) "true" else "false")
            // Doubles, floats, BigDecimal and every other type throw SyncE2eeV4Exception, so 1.0
            // is rejected even though it is whole.
            value is Byte || value is Short || value is Int || value is Long -> builder.append(value.toString())
            else -> throw SyncE2eeV4Exception()
        }
    }

    private fun appendQuoted(builder: StringBuilder, value: String) {
        builder.append('"')
        for (char in value) {
            when (char) {
                '\\' -> builder.append("\\\\")
                '"' -> builder.append("\\\"")
                '\b' -> builder.append("\\b")
                '\u000C' -> builder.append("\\f")
                '\n' -> builder.append("\\n")
                '\r' -> builder.append("\\r")
                '\t' -> builder.append("\\t")
                else -> if (char.code < 0x20) {
                    builder.append("\\u").append(char.code.toString(16).padStart(4, '0'))
                } else builder.append(char)
            }
        }
        builder.append('"')
    }
}
