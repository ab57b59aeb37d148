/*
 * Records one set of consent choices with an optional version and a creation time, and converts it
 * to and from JSON text using the default Json instance.
 */
package vn.renrirex.cmp.model.ui

import android.annotation.SuppressLint
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
@SuppressLint("UnsafeOptInUsageError")
data class ConsentSnapshot(
    val version: Long? = null,
    val consents: LinkedHashMap<String, Boolean>,
    val timestamp: Long = System.currentTimeMillis()
) {
    fun toJsonString(): String {
        return Json.encodeToString(serializer(), this)
    }

    companion object {
        /**
         * The default Json instance rejects unknown keys and malformed text by throwing an
         * exception.
         */
        fun fromJson(json: String): ConsentSnapshot {
            return Json.decodeFromString(serializer(), json)
        }
    }
}
