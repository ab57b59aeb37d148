/*
 * Decodes the meta/data envelope that the consent calls answer with. data may be missing, and
 * Data's defaults fill in any field the body leaves out: an empty consent map and needReconsent
 * false.
 */
package vn.renrirex.cmp.model.dto

import android.annotation.SuppressLint
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Body of the consent calls: GET /consents, POST /consents and POST /consents/withdraw.
 */
@Serializable
@SuppressLint("UnsafeOptInUsageError")
data class SdkConsentResponseDto(
    val meta: Meta,
    val data: Data? = null
) {
    /**
     * consents is a LinkedHashMap, so the categories keep the order they have in the JSON.
     */
    @Serializable
    data class Data(
        @SerialName("tracking_id")
        val trackingId: String? = null,
        val version: Long? = null,
        val consents: LinkedHashMap<String, Boolean> = LinkedHashMap(),
        @SerialName("need_reconsent")
        val needReconsent: Boolean = false
    )
}
