/*
 * Persists consent state per cmpKey in preferences and keeps it aligned with the server. A subject
 * key (the caller's user id, or a generated anonymous ULID) maps to a tracking id, and each
 * tracking id maps to a JSON consent snapshot. fetchRemoteConsent reads the local tracking id and
 * queries the server. It then either clears local data when the server returns nothing, or
 * rewrites the mapping and snapshot through syncRemoteToLocal. Config fetches and file downloads
 * go straight to ApiClient.
 */
package vn.renrirex.cmp.network.repository

import com.github.f4b6a3.ulid.UlidCreator
import vn.renrirex.cmp.model.dto.SdkConsentResponseDto
import vn.renrirex.cmp.model.ui.ConsentConfig
import vn.renrirex.cmp.model.ui.ConsentSnapshot
import vn.renrirex.cmp.network.ApiClient
import vn.renrirex.ekyc.common.utils.Log
import vn.renrirex.ekyc.common.utils.PreferencesUtils

class ConsentRepository(
    private val cmpKey: String
) : IConsentRepository {

    private val TAG: String = javaClass.simpleName

    private companion object {
        const val ANON_PREFIX = "cmp:anon:"
        const val TRACKING_PREFIX = "cmp:tracking:"
        const val CONSENT_PREFIX = "cmp:consent:"
        const val LAST_ENSURE_AT_PREFIX = "cmp:last_ensure_at:"
    }

    /**
     * With cmpKey "k" and subject "u1", the tracking mapping is "cmp:tracking:k:u1" and the
     * timestamp is "cmp:last_ensure_at:k:u1". Snapshots use "cmp:consent:<trackingId>" with no
     * cmpKey segment.
     */
    private fun keyAnon() = "$ANON_PREFIX$cmpKey"
    private fun keyTracking(subjectKey: String) = "$TRACKING_PREFIX$cmpKey:$subjectKey"
    private fun keyConsent(trackingId: String) = "$CONSENT_PREFIX$trackingId"
    private fun keyLastEnsureAt(subjectKey: String) =
        "$LAST_ENSURE_AT_PREFIX$cmpKey:$subjectKey"

    // ---------------- last ensure at ----------------
    override fun getLastEnsureAt(subjectKey: String): Long {
        // Returns the 0L default when nothing was stored for this subject.
        val v by PreferencesUtils.preference(keyLastEnsureAt(subjectKey), 0L)
        return v
    }

    override fun setLastEnsureAt(subjectKey: String, value: Long) {
        var v by PreferencesUtils.preference(keyLastEnsureAt(subjectKey), 0L)
        v = value
    }

    // ---------------- anon key ----------------
    override fun getOrCreateAnonKey(): String {
        // An empty stored value means no anonymous key exists yet. A new monotonic ULID is then
        // stored, so later calls for the same cmpKey return that key.
        var anonKey by PreferencesUtils.preference(keyAnon(), "")
        if (anonKey.isNotEmpty()) return anonKey
        val newKey = UlidCreator.getMonotonicUlid().toString()
        anonKey = newKey
        return anonKey
    }

    // ---------------- trackingId ----------------
    override fun getTrackingId(userId: String?): String? {
        // A null userId falls back to the anonymous key, which is created and persisted if absent.
        // A blank stored mapping yields null.
        val subjectKey = userId ?: getOrCreateAnonKey()
        val trackingId by PreferencesUtils.preference(keyTracking(subjectKey), "")
        return trackingId.ifBlank { null }
    }

    override fun saveTrackingId(subjectKey: String, trackingId: String) {
        var trackingIDStore by PreferencesUtils.preference(keyTracking(subjectKey), "")
        trackingIDStore = trackingId
    }

    override fun clearTrackingId(subjectKey: String) {
        PreferencesUtils.remove(keyTracking(subjectKey))
        Log.v("Checksum: TrackingID: ${getTrackingId(userId = subjectKey)}")
    }

    // ---------------- snapshot theo trackingId ----------------
    override fun upsertLocalSnapshot(trackingId: String, snapshot: ConsentSnapshot) {
        var consentStore by PreferencesUtils.preference(keyConsent(trackingId), "")
        consentStore = snapshot.toJsonString()
    }

    override fun getLocalSnapshot(trackingId: String): ConsentSnapshot? {
        val json by PreferencesUtils.preference(keyConsent(trackingId), "")
        // A blank stored value and JSON that fails to parse both yield null, so a corrupt snapshot
        // reads as missing and the next sync rewrites it.
        if (json.isBlank()) return null
        return try {
            ConsentSnapshot.fromJson(json)
        } catch (e: Exception) {
            null
        }
    }

    override fun clearLocalSnapshot(trackingId: String) {
        PreferencesUtils.remove(keyConsent(trackingId))
    }

    // ---------------- network ----------------
    override suspend fun fetchConfig(): Result<ConsentConfig> {
        return try {
            val dto = ApiClient.fetchConfig()
            Result.success(dto.toDomain())
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun fetchRemoteConsent(userId: String?): Result<SdkConsentResponseDto.Data?> {
        val subjectKey = userId ?: getOrCreateAnonKey()
        val localTid = getTrackingId(subjectKey)
        // The subject key (userId or the anonymous key) is the user_id that userAccept posts.
        val res = ApiClient.fetchSdkConsents(localTid, subjectKey)

        // A failed result leaves all local data untouched and goes back to the caller unchanged.
        if (res.isSuccess) {
            val remote = res.getOrNull()
            if (remote == null) {
                // Remote removed/not found => clear local data
                handleRemoteMissing(subjectKey, localTid)
            } else {
                syncRemoteToLocal(subjectKey, localTid, remote)
            }
        }
        return res
    }

    override suspend fun downloadConsent(
        url: String
    ): ByteArray {
        // Unlike fetchConfig, this does not catch exceptions from the download.
        return ApiClient.downloadConsent(url)
    }

    private fun handleRemoteMissing(subjectKey: String, localTid: String?) {
        Log.v(TAG, "Remote consent not found/removed => clear local. subject=$subjectKey tid=$localTid")
        // Without a local tracking id there is nothing to clear. In either case the anonymous key
        // and the last-ensure timestamp stay in place.
        if (!localTid.isNullOrBlank()) {
            clearLocalData(subjectKey, localTid)
        }
    }

    private fun clearLocalData(subjectKey: String, tid: String) {
        clearTrackingId(subjectKey)
        clearLocalSnapshot(tid)
    }

    private fun syncRemoteToLocal(
        subjectKey: String,
        localTid: String?,
        remote: SdkConsentResponseDto.Data
    ) {
        val remoteTid = remote.trackingId
        // A remote record without a tracking id is ignored, and the existing local mapping and
        // snapshot stay as they were.
        if (remoteTid.isNullOrBlank()) {
            Log.w(TAG, "Remote consent returned without trackingId. subject=$subjectKey")
            return
        }

        // Remote có trackingId khác local => xoá local cũ + lưu tid mới
        if (!localTid.isNullOrBlank() && localTid != remoteTid) {
            clearLocalData(subjectKey, localTid)
        }

        // Ensure mapping + snapshot
        saveTrackingId(subjectKey, remoteTid)

        // The snapshot is rewritten only when it is absent or its version differs from the remote
        // one. After a switch of tracking id, the new id may have no snapshot yet, in which case
        // it is written.
        val local = getLocalSnapshot(remoteTid)
        if (local == null || local.version != remote.version) {
            Log.v(TAG, "Sync remote consent locally. tid=$remoteTid version=${remote.version}")
            upsertLocalSnapshot(
                remoteTid,
                ConsentSnapshot(
                    version = remote.version,
                    consents = remote.consents
                )
            )
        } else {
            Log.v(TAG, "Consent unchanged (version=${remote.version}) (tid=$remoteTid) => skip upsert")
        }
    }
}
