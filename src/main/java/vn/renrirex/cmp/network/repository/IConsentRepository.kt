/*
 * Defines consent storage and sync: local tracking-id and snapshot accessors keyed by subject or
 * tracking id, a per-subject last-ensure timestamp, and suspend network calls for config, remote
 * consent and consent file download.
 */
package vn.renrirex.cmp.network.repository

import vn.renrirex.cmp.model.dto.SdkConsentResponseDto
import vn.renrirex.cmp.model.ui.ConsentConfig
import vn.renrirex.cmp.model.ui.ConsentSnapshot

interface IConsentRepository {
    // ---------- key helpers ----------
    fun getOrCreateAnonKey(): String
    fun getTrackingId(userId: String?): String?
    fun saveTrackingId(subjectKey: String, trackingId: String)

    fun clearTrackingId(subjectKey: String)

    fun getLocalSnapshot(trackingId: String): ConsentSnapshot?
    fun upsertLocalSnapshot(trackingId: String, snapshot: ConsentSnapshot)
    fun clearLocalSnapshot(trackingId: String)

    // ---------- last ensure at timestamp ----------
    fun getLastEnsureAt(subjectKey: String): Long
    fun setLastEnsureAt(subjectKey: String, value: Long)

    // ---------- network ----------
    suspend fun fetchConfig(): Result<ConsentConfig>
    /**
     * ConsentRepository treats a successful result holding null as consent removed on the server
     * and clears local data.
     */
    suspend fun fetchRemoteConsent(userId: String?): Result<SdkConsentResponseDto.Data?>

    suspend fun downloadConsent(
        url: String
    ): ByteArray
}
